/*
 * Static state for the current map: tile and collision layers loaded by id, lookups of avatars and
 * grid objects by id, a cell grid of objects, and rectangular regions with parallel targets.
 * loadMap must run before drawing or moving, because it sets the layers, the object grid and the
 * player. setRegions must follow it, because loadMap clears the regions. Each frame, updateActors
 * advances the avatars and drawMap centres the camera on the player, draws the tiles, then draws
 * the actors row by row. The move methods read the collision layer to choose a straight or sliding
 * diagonal step, then interact, exit or walk.
 */
package core;

import java.util.Enumeration;

import javax.microedition.lcdui.Image;

/**
 * The currently-loaded map and every actor living on it. Holds the tile and
 * collision layers, the avatar and interactive-object registries, and draws
 * everything with parallax-free camera tracking on the local avatar.
 */
public final class MapView {

	/**
	 * One bucket per 20-pixel screen row; visible draw y runs from 0 to 320, and 320 / 20 = 16 is
	 * the last index, hence 17 buckets.
	 */
	private static final GridActor[] actorBuckets = new GridActor[17];
	private static final IntHashMap avatars = new IntHashMap(128);
	private static final IntHashMap objects = new IntHashMap(128);
	private static int tilesetId = -1;
	private static int mapId = -1;
	private static Image[] tileImages;
	private static byte[][] tileLayer;
	private static byte[][] collisionLayer;
	private static LabelItem[][] objectGrid;
	private static boolean loaded = false;
	private static int mapCols;
	private static int mapRows;
	private static int pixelWidth;
	private static int pixelHeight;
	private static Avatar player;
	/** Rectangular regions: each row is [x1, y1, x2, y2]. */
	private static int[][] regions;
	/**
	 * Parallel to regions: entry i belongs to regions[i].
	 */
	private static ColoredText[] regionTargets;

	public static int getMapId() {
		return mapId;
	}

	public static int[] findRegion(int px, int py) {
		if (regions == null) return null;

		for (int i = 0; i < regions.length; i++) {
			int x1 = regions[i][0];
			int y1 = regions[i][1];
			int x2 = regions[i][2];
			int y2 = regions[i][3];

			// Bounds are inclusive on all sides, and the first matching row in array order wins.
			if (px >= x1 && px <= x2 && py >= y1 && py <= y2) {
				return regions[i];
			}
		}
		return null;
	}
	
	public static ColoredText findRegionTarget(int px, int py) {
		if (regions == null) return null;

		for (int i = 0; i < regions.length; i++) {
			int x1 = regions[i][0];
			int y1 = regions[i][1];
			int x2 = regions[i][2];
			int y2 = regions[i][3];

			if (px >= x1 && px <= x2 && py >= y1 && py <= y2) {
				return regionTargets[i];
			}
		}
		return null;
	}

	public static void setRegions(ColoredText[] targets, int[][] regions) {
		MapView.regions = regions;
		MapView.regionTargets = targets;
	}

	/**
	 * Activates a map, (re)loading tile/map resources if they changed and
	 * registering {@code player} as the reference point for the camera.
	 */
	public static void loadMap(Avatar player, int tilesetId, int mapId) {
		if (MapView.player != null) {
			MapView.player = null;
		}

		avatars.clear();
		objects.clear();

		for (int i = 0; i < actorBuckets.length; ++i) {
			actorBuckets[i] = null;
		}

		// Tile images and layers are cached by id, so re-entering the same map or tileset reloads
		// nothing.
		if (MapView.tilesetId != tilesetId) {
			tileImages = null;
			MapView.tilesetId = tilesetId;
			tileImages = GameScreen.splitGrid(ResourceLoader.loadImage(3, tilesetId), 20, 20);
		}

		if (MapView.mapId != mapId) {
			tileLayer = null;
			collisionLayer = null;
			MapView.mapId = mapId;
			final byte[][][] layers;
			tileLayer = (layers = ResourceLoader.loadFrames(4, mapId))[0];
			collisionLayer = layers[1];
		}

		// Grid size comes from the collision layer while pixel size comes from the tile layer, so
		// the two layers must share the same dimensions.
		mapCols = collisionLayer[0].length;
		mapRows = collisionLayer.length;
		pixelWidth = tileLayer[0].length * 20;
		pixelHeight = tileLayer.length * 20;
		objectGrid = null;
		// Objects are not carried over: the grid is rebuilt empty, and the object registry was
		// cleared above.
		objectGrid = new LabelItem[mapRows][mapCols];
		// The player is registered only after the registries were cleared, so it is the only
		// avatar right after loading.
		addAvatar(player);
		MapView.player = player;
		regions = null;
		regionTargets = null;
	}

	public static Avatar getAvatar(int id) {
		return (Avatar)avatars.get(id);
	}

	public static LabelItem getObject(int id) {
		return (LabelItem)objects.get(id);
	}

	public static void addAvatar(Avatar avatar) {
		avatars.put(avatar.getId(), avatar);
	}

	public static void addObject(LabelItem object) {
		objects.put(object.getObjectId(), object);
		// Each cell holds one object; adding a second one at the same cell replaces the grid entry
		// but keeps both in the id registry.
		objectGrid[object.getCellY()][object.getCellX()] = object;
	}

	public static void removeAvatar(int id) {
		avatars.remove(id);
	}

	public static void removeObject(int id) {
		final LabelItem object;
		// The grid cell is cleared only for an id that was registered; an unknown id does nothing.
		if ((object = (LabelItem)objects.remove(id)) != null) {
			objectGrid[object.getCellY()][object.getCellX()] = null;
		}
	}

	public static byte[][] getCollisionLayer() {
		return collisionLayer;
	}

	public static byte[][] getTileLayer() {
		return tileLayer;
	}

	public static LabelItem[][] getObjectGrid() {
		return objectGrid;
	}

	public static int getTilesetId() {
		return tilesetId;
	}

	public static void updateActors() {
		// Nothing moves until a map has been loaded with a player.
		if (player == null) return;

		Enumeration enumeration = avatars.keys();
		while (enumeration.hasMoreElements()) {
			GridActor node;
			(node = (GridActor)enumeration.nextElement()).advance();
		}
	}

	public static void drawTiles() {
		// Fills a 12 by 12 block of 20-pixel cells between y 40 and 280 from the backdrop table of
		// the current tileset; negative entries leave the cell empty.
		for (int y = 40, iy = 0; y < 280; y += 20, ++iy) {
			for (int x = 0, ix = 0; x < 240; x += 20, ++ix) {
				if (GameScreen.battleBackdrops[tilesetId][iy][ix] >= 0) {
					GameGraphics.drawImage(tileImages[GameScreen.battleBackdrops[tilesetId][iy][ix]],
							x, y, 0);
				}
			}
		}
		// Black bars cover the 40-pixel strips above and below the backdrop.
		GameGraphics.fillRect(0, 0, 240, 40, 0);
		GameGraphics.fillRect(0, 280, 240, 40, 0);
	}

	public static void drawMap() {
		// Puts the player's cell top-left at screen (110, 150), so its 20-pixel tile is centred on
		// the 240 by 320 screen; the offset is then clamped to the map edges.
		int offsetX = player.getPixelX() - 110;
		int offsetY = player.getPixelY() - 150;

		if (offsetX < 0) {
			offsetX = 0;
		} else if (offsetX > pixelWidth - 240) {
			offsetX = pixelWidth - 240;
		}

		if (offsetY < 0) {
			offsetY = 0;
		} else if (offsetY > pixelHeight - 320) {
			offsetY = pixelHeight - 320;
		}

		final int startCol = offsetX / 20;
		// Handles the partly visible first tile: an offset of 45 gives startCol 2 and a first x of
		// -5, so that column is drawn partly off screen.
		final int startX = -offsetX % 20;
		final int startRow = offsetY / 20;
		int startY = -offsetY % 20;

		// Tile + collision-hint pass
		for (int row = startRow, iy = startY; row < mapRows && iy < 320; iy += 20, ++row) {
			for (int col = startCol, ix = startX; col < mapCols && ix < 240; ix += 20, ++col) {
				if (tileLayer[row][col] >= 0) {
					GameGraphics.drawImage(tileImages[tileLayer[row][col]], ix, iy, 0);
				}

				// Exit cells (collision value 2) get an icon that bobs by two pixels with the
				// blink flag.
				if (collisionLayer[row][col] == 2) {
					if (MainCanvas.isBlinkOn()) {
						GameGraphics.drawImage(GameScreen.exitIcon, ix + 2, iy + 1, 0);
					} else {
						GameGraphics.drawImage(GameScreen.exitIcon, ix + 2, iy + 3, 0);
					}
				}
			}
		}

		// Bucket heads from the previous frame are still set after drawing, so they are reset
		// before rebuilding.
		for (int i = 0; i < actorBuckets.length; ++i) {
			actorBuckets[i] = null;
		}

		// Bucket actors by row into an intrusive linked list
		Enumeration enumeration = avatars.keys();
		while (enumeration.hasMoreElements()) {
			GridActor actor;
			final int drawX = (actor = (GridActor)enumeration.nextElement()).getPixelX() - offsetX;
			final int drawY = actor.getPixelY() - offsetY;
			// Actors outside the view are skipped, which also keeps drawY / 20 within 0 to 16.
			if (drawX >= 0 && drawX <= 240 && drawY >= 0 && drawY <= 320) {
				final int bucket = drawY / 20;
				actor.next = actorBuckets[bucket];
				actorBuckets[bucket] = actor;
			}
		}

		// Objects are pushed after avatars, so within one row they are drawn first and avatars
		// overlap them.
		Enumeration enumeration2 = objects.keys();
		while (enumeration2.hasMoreElements()) {
			GridActor actor;
			final int drawX = (actor = (GridActor)enumeration2.nextElement()).getPixelX() - offsetX;
			final int drawY = actor.getPixelY() - offsetY;
			if (drawX >= 0 && drawX <= 240 && drawY >= 0 && drawY <= 320) {
				final int bucket = drawY / 20;
				actor.next = actorBuckets[bucket];
				actorBuckets[bucket] = actor;
			}
		}

		// Draw and detach
		for (int i = 0; i < actorBuckets.length; ++i) {
			GridActor actor = actorBuckets[i];
			while (actor != null) {
				// Rows are drawn top to bottom, so lower actors overlap higher ones; the +10 and
				// +20 pass the bottom centre of the actor's 20-pixel cell to drawAt.
				actor.drawAt(actor.getPixelX() - offsetX + 10, actor.getPixelY() - offsetY + 20);
				final GridActor tmp = actor;
				actor = actor.next;
				// Unlinking each node leaves every drawn actor's next null for the next frame's
				// bucketing.
				tmp.next = null;
			}
		}
	}

	public static void moveUp() {
		// Input is ignored while a step is still animating.
		if (player.getStepTicks() > 0) {
			return;
		}

		int col = player.getCellX();
		int row;
		if ((row = player.getCellY()) - 1 < 0) {
			return;
		}

		// Straight up wins when that cell is passable (value > 0). Otherwise the step slides
		// up-left if both the left cell and the cell above it are passable, else up-right under
		// the same rule, else nothing happens.
		if (collisionLayer[row - 1][col] > 0) {
			--row;
		} else if (col - 1 >= 0 && collisionLayer[row][col - 1] > 0 && collisionLayer[row - 1][col - 1] > 0) {
			--col;
			--row;
		} else {
			if (col + 1 >= mapCols || collisionLayer[row][col + 1] <= 0 || collisionLayer[row - 1][col + 1] <= 0) {
				return;
			}
			++col;
			--row;
		}

		// The destination decides the action: an object there is handled instead of moving, an
		// exit cell is used, and only value 1 is walked onto; other positive values do nothing.
		if (objectGrid[row][col] != null) {
			Effects.handleObject(objectGrid[row][col]);
		} else if (collisionLayer[row][col] == 2) {
			Effects.useExit(col, row);
		} else if (collisionLayer[row][col] == 1) {
			player.enqueueMove(col, row);
			Effects.queueStep(col, row);
		}
	}

	public static void moveDown() {
		if (player.getStepTicks() > 0) {
			return;
		}

		int col = player.getCellX();
		int row;
		if ((row = player.getCellY()) + 1 >= mapRows) {
			return;
		}

		// Same straight-then-slide rule as moveUp, mirrored downward.
		if (collisionLayer[row + 1][col] > 0) {
			++row;
		} else if (col - 1 >= 0 && collisionLayer[row][col - 1] > 0 && collisionLayer[row + 1][col - 1] > 0) {
			--col;
			++row;
		} else {
			if (col + 1 >= mapCols || collisionLayer[row][col + 1] <= 0 || collisionLayer[row + 1][col + 1] <= 0) {
				return;
			}
			++col;
			++row;
		}

		if (objectGrid[row][col] != null) {
			Effects.handleObject(objectGrid[row][col]);
		} else if (collisionLayer[row][col] == 2) {
			Effects.useExit(col, row);
		} else if (collisionLayer[row][col] == 1) {
			player.enqueueMove(col, row);
			Effects.queueStep(col, row);
		}
	}

	public static void moveLeft() {
		if (player.getStepTicks() > 0) {
			return;
		}

		int col = player.getCellX();
		int row = player.getCellY();
		if (col - 1 < 0) {
			return;
		}

		// Left is tried straight first, then sliding up-left, then down-left; each diagonal needs
		// both the cell above or below and its left neighbour to be passable.
		if (collisionLayer[row][col - 1] > 0) {
			--col;
		} else if (row - 1 >= 0 && collisionLayer[row - 1][col] > 0 && collisionLayer[row - 1][col - 1] > 0) {
			--col;
			--row;
		} else {
			if (row + 1 >= mapRows || collisionLayer[row + 1][col] <= 0 || collisionLayer[row + 1][col - 1] <= 0) {
				return;
			}
			--col;
			++row;
		}

		if (objectGrid[row][col] != null) {
			Effects.handleObject(objectGrid[row][col]);
		} else if (collisionLayer[row][col] == 2) {
			Effects.useExit(col, row);
		} else if (collisionLayer[row][col] == 1) {
			player.enqueueMove(col, row);
			Effects.queueStep(col, row);
		}
	}

	public static void moveRight() {
		if (player.getStepTicks() > 0) {
			return;
		}

		int col = player.getCellX();
		int row = player.getCellY();
		if (col + 1 >= mapCols) {
			return;
		}

		// Mirror of moveLeft for the right side.
		if (collisionLayer[row][col + 1] > 0) {
			++col;
		} else if (row - 1 >= 0 && collisionLayer[row - 1][col] > 0 && collisionLayer[row - 1][col + 1] > 0) {
			++col;
			--row;
		} else {
			if (row + 1 >= mapRows || collisionLayer[row + 1][col] <= 0 || collisionLayer[row + 1][col + 1] <= 0) {
				return;
			}
			++col;
			++row;
		}

		if (objectGrid[row][col] != null) {
			Effects.handleObject(objectGrid[row][col]);
		} else if (collisionLayer[row][col] == 2) {
			Effects.useExit(col, row);
		} else if (collisionLayer[row][col] == 1) {
			player.enqueueMove(col, row);
			Effects.queueStep(col, row);
		}
	}

	public static IntHashMap getAvatars() {
		return avatars;
	}

	public static void reset() {
		// Setting both ids to -1 forces the next loadMap to reload tiles and layers; the
		// registries are cleared there, not here.
		tilesetId = -1;
		mapId = -1;
		tileImages = null;
		tileLayer = null;
		collisionLayer = null;
		objectGrid = null;
		player = null;
		regions = null;
		regionTargets = null;
	}
}
