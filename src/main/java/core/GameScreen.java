/*
 * Loads the shared image sheets and byte tables from /init.res in one fixed sequential pass. Every
 * screen then uses static helpers that cut regions from those sheets to draw panels, bars, badges,
 * arrows and a scrolling list. The footer has three buttons whose pressed look comes from a shared
 * static state code and three tap flags: touch handlers and the main loop's key handling set them,
 * and drawFooter reads them. Each instance also keeps a parent screen, so a screen opened from
 * another can hand control back or ask that screen to refresh. loadAssets must run before any draw
 * helper, because the image fields start out null.
 */
package core;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of every screen: holds the shared images from /init.res, the tiled frame and list drawing
 * helpers, the footer button state, and a parent link for returning to the screen that opened this
 * one.
 */
public abstract class GameScreen extends GameGraphics {

	/**
	 * Six arrays of 20x40 cells, one per sheet, filled by loadAssets. drawCard uses the first cell
	 * of one of them as an icon.
	 */
	public static javax.microedition.lcdui.Image[][] iconFrames = new javax.microedition.lcdui.Image[6][];
	/**
	 * Ten fixed regions per vehicle sheet, cut by splitVehicleParts. drawCard draws part 1 as the
	 * card body.
	 */
	public static javax.microedition.lcdui.Image[][] vehicleParts = new javax.microedition.lcdui.Image[6][];
	// Images read from /init.res; loadAssets gives their order in the file.
	public static javax.microedition.lcdui.Image goldDigits;
	public static javax.microedition.lcdui.Image smallDigits;
	public static javax.microedition.lcdui.Image digitStrip;
	public static javax.microedition.lcdui.Image statDigits;
	public static javax.microedition.lcdui.Image countDigits;
	public static javax.microedition.lcdui.Image damageDigits;
	public static javax.microedition.lcdui.Image upArrowImage;
	private static javax.microedition.lcdui.Image downArrowImage;
	public static javax.microedition.lcdui.Image digitMarkAbove;
	public static javax.microedition.lcdui.Image digitMarkBelow;
	public static javax.microedition.lcdui.Image[] iconGrid;
	public static javax.microedition.lcdui.Image keyIcon;
	public static javax.microedition.lcdui.Image exitIcon;
	private static javax.microedition.lcdui.Image rankIcons;
	public static javax.microedition.lcdui.Image avatarMark1;
	public static javax.microedition.lcdui.Image starIcon;
	public static javax.microedition.lcdui.Image avatarMark2;
	public static javax.microedition.lcdui.Image avatarMark3;
	public static javax.microedition.lcdui.Image avatarMark4;
	private static javax.microedition.lcdui.Image slotIcons;
	public static javax.microedition.lcdui.Image avatarMark5;
	public static javax.microedition.lcdui.Image avatarMark6;
	public static javax.microedition.lcdui.Image smileyIcons;
	private static javax.microedition.lcdui.Image badgeImage;
	private static javax.microedition.lcdui.Image frameTiles;
	public static javax.microedition.lcdui.Image itemCell;
	public static javax.microedition.lcdui.Image itemIcons;
	public static javax.microedition.lcdui.Image lockIcon;
	public static javax.microedition.lcdui.Image goldIcon;
	public static javax.microedition.lcdui.Image cursorIcon;
	public static javax.microedition.lcdui.Image combatantBase;
	public static javax.microedition.lcdui.Image statusIcons;
	public static javax.microedition.lcdui.Image potionIcon;
	/**
	 * The array length (12) decides how many consecutive images loadAssets reads into it.
	 */
	public static javax.microedition.lcdui.Image[] minimapTiles = new javax.microedition.lcdui.Image[12];
	public static javax.microedition.lcdui.Image coinIcon;
	/**
	 * The array length (12) decides how many byte tables loadAssets reads from the file.
	 */
	public static byte[][][] battleBackdrops = new byte[12][][];
	/**
	 * Shared input code. The main loop sets 1 to 4 for held direction keys and 5, 6 or 7 for left,
	 * centre or right footer actions. It resets the code to 0 after dispatching an action.
	 * drawFooter shows a button pressed while the code is 5, 6 or 7.
	 */
	private static int state;
	/**
	 * Each tap flag is 1 while a touch is held on its footer button. handleTouchRelease clears all
	 * three.
	 */
	private static int leftTapped;
	private static int centerTapped;
	private static int rightTapped;
	/**
	 * The number of rows the list area holds, computed once in the static block from the font
	 * height.
	 */
	private static int maxVisibleRows;
	/**
	 * Position, counted among non-null items only, of the first row drawList shows. It keeps its
	 * value between calls, so scrolling persists from frame to frame.
	 */
	private static int scrollOffset;
	/**
	 * The screen to return to or refresh. Set by rememberCurrent or setParent and cleared by
	 * restoreParent.
	 */
	private GameScreen parent;

	/**
	 * Reads /init.res strictly in sequence, so the order of reads below must match the file layout
	 * exactly; adding, removing or reordering one read shifts every later asset. Any failure,
	 * including a missing resource, goes to showFatalError, which shows an alert and then calls
	 * GameMIDlet.exitApp.
	 */
	public static void loadAssets() {
		try {
			// getClass() on a fresh Object is only a way to reach getResourceAsStream. The leading
			// slash makes the path absolute.
			final java.io.DataInputStream input = new java.io.DataInputStream(new Object().getClass().getResourceAsStream("/init.res"));
			// One scratch buffer is reused for every record. A record larger than 20240 bytes
			// makes readFully throw IndexOutOfBoundsException.
			final byte[] buffer = new byte[20240];
			// The first int of the file is read and discarded.
			input.readInt();

			// Six sheets, each split into a grid of 20x40 cells
			GameScreen.iconFrames[0] = splitGrid(readImage(input, buffer), 20, 40);
			GameScreen.iconFrames[1] = splitGrid(readImage(input, buffer), 20, 40);
			GameScreen.iconFrames[2] = splitGrid(readImage(input, buffer), 20, 40);
			GameScreen.iconFrames[3] = splitGrid(readImage(input, buffer), 20, 40);
			GameScreen.iconFrames[4] = splitGrid(readImage(input, buffer), 20, 40);
			GameScreen.iconFrames[5] = splitGrid(readImage(input, buffer), 20, 40);

			// Six vehicle sheets, each split into parts
			GameScreen.vehicleParts[0] = splitVehicleParts(readImage(input, buffer));
			GameScreen.vehicleParts[1] = splitVehicleParts(readImage(input, buffer));
			GameScreen.vehicleParts[2] = splitVehicleParts(readImage(input, buffer));
			GameScreen.vehicleParts[3] = splitVehicleParts(readImage(input, buffer));
			GameScreen.vehicleParts[4] = splitVehicleParts(readImage(input, buffer));
			GameScreen.vehicleParts[5] = splitVehicleParts(readImage(input, buffer));

			// Digit strips of 16 equal cells (10 '-', 11 '+', 14 '/', 15 '%'); smallDigits has 7-px cells.
			GameScreen.digitStrip = readImage(input, buffer);
			GameScreen.goldDigits = readImage(input, buffer);
			GameScreen.statDigits = readImage(input, buffer);
			GameScreen.smallDigits = readImage(input, buffer);
			GameScreen.damageDigits = readImage(input, buffer);
			GameScreen.countDigits = readImage(input, buffer);

			// Grid of 24x24 cells
			GameScreen.iconGrid = splitGrid(readImage(input, buffer), 24, 24);

			GameScreen.rankIcons = readImage(input, buffer);
			GameScreen.upArrowImage = readImage(input, buffer);
			GameScreen.downArrowImage = readImage(input, buffer);
			// Markers above and below the selected digit of the digit picker
			GameScreen.digitMarkAbove = readImage(input, buffer);
			GameScreen.digitMarkBelow = readImage(input, buffer);
			GameScreen.slotIcons = readImage(input, buffer);
			// Marks over an avatar: star and avatarMark1 to avatarMark6 by badge, keyIcon; exitIcon marks exits,
			// smileyIcons is the strip of 16x16 emoticons
			GameScreen.starIcon = readImage(input, buffer);
			GameScreen.avatarMark1 = readImage(input, buffer);
			GameScreen.avatarMark2 = readImage(input, buffer);
			GameScreen.avatarMark3 = readImage(input, buffer);
			GameScreen.avatarMark4 = readImage(input, buffer);
			GameScreen.avatarMark5 = readImage(input, buffer);
			GameScreen.avatarMark6 = readImage(input, buffer);
			GameScreen.keyIcon = readImage(input, buffer);
			GameScreen.exitIcon = readImage(input, buffer);
			GameScreen.smileyIcons = readImage(input, buffer);

			// Reads one image per minimapTiles slot, so changing the array length changes how much
			// of the file is consumed.
			for (int i = 0; i < GameScreen.minimapTiles.length; ++i) {
				GameScreen.minimapTiles[i] = readImage(input, buffer);
			}

			// Badge sheet and frame tile sheet
			GameScreen.badgeImage = readImage(input, buffer);
			GameScreen.frameTiles = readImage(input, buffer);

			// itemCell item cell frame, itemIcons the 22x22 item icon strip, lockIcon the lock mark, goldIcon
			// gold, coinIcon reserve, cursorIcon the grid cursor, combatantBase 60x24 and statusIcons 13x13 cells
			// of battle marks, potionIcon
			GameScreen.itemCell = readImage(input, buffer);
			GameScreen.itemIcons = readImage(input, buffer);
			GameScreen.lockIcon = readImage(input, buffer);
			GameScreen.goldIcon = readImage(input, buffer);
			GameScreen.coinIcon = readImage(input, buffer);
			GameScreen.cursorIcon = readImage(input, buffer);
			GameScreen.combatantBase = readImage(input, buffer);
			GameScreen.statusIcons = readImage(input, buffer);
			GameScreen.potionIcon = readImage(input, buffer);

			// Battle backdrop layouts of tile indices, one per tileset (12 sets)
			for (int i = 0; i < GameScreen.battleBackdrops.length; ++i) {
				GameScreen.battleBackdrops[i] = readByteTable(input, buffer);
			}

			input.close();
			// Runs only after this file has been fully read and closed, and is skipped entirely if
			// any read above fails.
			ResourceLoader.loadAll();
		} catch (Exception ex) {
			// The stack trace is printed before the fatal alert blocks this thread and the app
			// exits.
			ex.printStackTrace();
			MainCanvas.showFatalError(ex.toString());
		}
	}

	/**
	 * Each image record is a big-endian int length followed by that many bytes of encoded image
	 * data, which Image.createImage decodes. Any Throwable is passed on unchanged through rethrow,
	 * so an IOException still reaches the catch in loadAssets.
	 */
	private static javax.microedition.lcdui.Image readImage(final java.io.DataInputStream input, final byte[] buffer) {
		try {
			final int length = input.readInt();
			input.readFully(buffer, 0, length);
			return javax.microedition.lcdui.Image.createImage(buffer, 0, length);
		} catch (Throwable t) {
			// rethrow never returns. Writing throw here lets the method end without a return
			// value.
			throw rethrow(t);
		}
	}

	/**
	 * Cuts the source into cells in row-major order: left to right, then top to bottom. Example: a
	 * 60x80 sheet with 20x40 cells gives 80/40 * 60/20 = 6 cells, with indices 0-2 in the top row
	 * and 3-5 below. The width and height must be exact multiples of the cell size; otherwise
	 * createImage or the array store throws.
	 */
	public static javax.microedition.lcdui.Image[] splitGrid(final javax.microedition.lcdui.Image source, final int cellWidth, final int cellHeight) {
		final int width = source.getWidth();
		final int height = source.getHeight();
		final javax.microedition.lcdui.Image[] cells = new javax.microedition.lcdui.Image[height / cellHeight * (width / cellWidth)];
		int index = 0;
		for (int y = 0; y < height; y += cellHeight) {
			for (int x = 0; x < width; x += cellWidth) {
				cells[index++] = javax.microedition.lcdui.Image.createImage(source, x, y, cellWidth, cellHeight, Sprite.TRANS_NONE);
			}
		}
		return cells;
	}

	/**
	 * Cuts ten fixed regions from a vehicle sheet. Parts 0 and 1 are two 24x24 cells stacked at
	 * the left. Parts 2 and 3 are two 38x17 pieces stacked to their right. Parts 4 to 7 are four
	 * 10x10 cells in a row below those, and parts 8 and 9 are two 24x4 strips underneath. The
	 * sheet must be at least 72x48, or createImage throws.
	 */
	private static javax.microedition.lcdui.Image[] splitVehicleParts(final javax.microedition.lcdui.Image source) {
		final javax.microedition.lcdui.Image[] parts = new javax.microedition.lcdui.Image[10];
		parts[0] = javax.microedition.lcdui.Image.createImage(source, 0, 0, 24, 24, Sprite.TRANS_NONE);
		parts[1] = javax.microedition.lcdui.Image.createImage(source, 0, 24, 24, 24, Sprite.TRANS_NONE);
		parts[2] = javax.microedition.lcdui.Image.createImage(source, 24, 0, 38, 17, Sprite.TRANS_NONE);
		parts[3] = javax.microedition.lcdui.Image.createImage(source, 24, 17, 38, 17, Sprite.TRANS_NONE);
		parts[4] = javax.microedition.lcdui.Image.createImage(source, 24, 34, 10, 10, Sprite.TRANS_NONE);
		parts[5] = javax.microedition.lcdui.Image.createImage(source, 34, 34, 10, 10, Sprite.TRANS_NONE);
		parts[6] = javax.microedition.lcdui.Image.createImage(source, 44, 34, 10, 10, Sprite.TRANS_NONE);
		parts[7] = javax.microedition.lcdui.Image.createImage(source, 54, 34, 10, 10, Sprite.TRANS_NONE);
		parts[8] = javax.microedition.lcdui.Image.createImage(source, 24, 44, 24, 4, Sprite.TRANS_NONE);
		parts[9] = javax.microedition.lcdui.Image.createImage(source, 48, 44, 24, 4, Sprite.TRANS_NONE);
		return parts;
	}

	/**
	 * Record layout: a size int, a row width int, a row count int, then the payload. The size
	 * counts the two header ints that follow it, so 8 is subtracted before reading the payload.
	 * Example: width 10 and 5 rows gives size 58; 50 bytes are read and copied as five 10-byte
	 * rows. Read errors propagate to loadAssets.
	 */
	private static byte[][] readByteTable(final java.io.DataInputStream input, final byte[] buffer) throws IOException {
		final int totalSize = input.readInt();
		final int rowWidth = input.readInt();
		final int rowCount = input.readInt();
		input.readFully(buffer, 0, totalSize - 8);
		final byte[][] table = new byte[rowCount][rowWidth];
		int offset = 0;
		for (int i = 0; i < rowCount; ++i) {
			System.arraycopy(buffer, offset, table[i], 0, rowWidth);
			offset += rowWidth;
		}
		return table;
	}

	public static int getState() {
		return state;
	}

	public static void setState(final int newState) {
		state = newState;
	}

	/**
	 * Indices 0 to 12 are 19x19 cells at x = index*19. From 13 on, the cells are 33 px wide and
	 * start at x 247, right after the thirteen narrow ones (13*19 = 247). Example: index 14 reads
	 * from x 247 + 33 = 280.
	 */
	public static void drawBadge(final int index, final int x, final int y) {
		if (index < 13) {
			drawImageRegion(GameScreen.badgeImage, index * 19, 0, 19, 19, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			drawImageRegion(GameScreen.badgeImage, 247 + (index - 13) * 33, 0, 33, 19, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws a 30 px tall bar of 10x10 tiles in columns. Each column has a top, middle and bottom
	 * tile: the left cap column at x, filler columns every 10 px, then the right cap column at
	 * x+width-10. The tiles come from frameTiles x 400 to 480. Example: x 8, width 80 gives end
	 * 78, with fillers at 18 through 68.
	 */
	public static void drawBar(final int x, final int y, final int width) {
		drawImageRegion(GameScreen.frameTiles, 400, 0, 10, 10, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 430, 0, 10, 10, Sprite.TRANS_NONE, x, y + 10, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 460, 0, 10, 10, Sprite.TRANS_NONE, x, y + 20, Graphics.TOP | Graphics.LEFT);
		final int end = x + width + -10;
		for (int i = x + 10; i < end; i += 10) {
			// A filler that would start less than 5 px before the right cap is drawn 5 px further
			// left. Example: x 0, width 24 gives end 14, so the filler at 10 moves to 5.
			final int tileX = (i + 5 > end) ? (i - 5) : i;
			drawImageRegion(GameScreen.frameTiles, 410, 0, 10, 10, Sprite.TRANS_NONE, tileX, y, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(GameScreen.frameTiles, 440, 0, 10, 10, Sprite.TRANS_NONE, tileX, y + 10, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(GameScreen.frameTiles, 470, 0, 10, 10, Sprite.TRANS_NONE, tileX, y + 20, Graphics.TOP | Graphics.LEFT);
		}
		drawImageRegion(GameScreen.frameTiles, 420, 0, 10, 10, Sprite.TRANS_NONE, end, y, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 450, 0, 10, 10, Sprite.TRANS_NONE, end, y + 10, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 480, 0, 10, 10, Sprite.TRANS_NONE, end, y + 20, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Same layout as drawBar but with the tiles at frameTiles x 490 to 570. drawFooter uses it for
	 * a pressed button.
	 */
	public static void drawBarAlt(final int x, final int y, final int width) {
		drawImageRegion(GameScreen.frameTiles, 490, 0, 10, 10, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 520, 0, 10, 10, Sprite.TRANS_NONE, x, y + 10, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 550, 0, 10, 10, Sprite.TRANS_NONE, x, y + 20, Graphics.TOP | Graphics.LEFT);
		final int end = x + width + -10;
		for (int i = x + 10; i < end; i += 10) {
			final int tileX = (i + 5 > end) ? (i - 5) : i;
			drawImageRegion(GameScreen.frameTiles, 500, 0, 10, 10, Sprite.TRANS_NONE, tileX, y, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(GameScreen.frameTiles, 530, 0, 10, 10, Sprite.TRANS_NONE, tileX, y + 10, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(GameScreen.frameTiles, 560, 0, 10, 10, Sprite.TRANS_NONE, tileX, y + 20, Graphics.TOP | Graphics.LEFT);
		}
		drawImageRegion(GameScreen.frameTiles, 510, 0, 10, 10, Sprite.TRANS_NONE, end, y, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 540, 0, 10, 10, Sprite.TRANS_NONE, end, y + 10, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 570, 0, 10, 10, Sprite.TRANS_NONE, end, y + 20, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a framed panel in three steps. First a solid fill inset by 5 px, then 10x10 edge tiles
	 * along the four sides, and finally the four corner tiles. The fill is skipped when the width
	 * or height is 20 or less, which leaves only the frame. The other drawPanel methods share this
	 * shape and differ only in fill colour and frameTiles offsets.
	 */
	public static void drawPanelBlue(final int x, final int y, final int width, final int height) {
		if (width > 20 && height > 20) {
			fillRect(x + 5, y + 5, width - 10, height - 10, 6724095);
		}
		final int rightEdge = x + width + -10;
		final int bottomEdge = y + height + -10;
		for (int i = x + 10; i < rightEdge; i += 10) {
			// The last edge tile is moved back so it ends exactly at rightEdge, overlapping its
			// neighbour. Example: x 0, width 45 gives rightEdge 35. Tiles go at 10 and 20; then
			// i=30 gives 30+10 > 35, so that tile is drawn at 25.
			final int tileX = (i + 10 > rightEdge) ? (rightEdge - 10) : i;
			drawImageRegion(GameScreen.frameTiles, 90, 0, 10, 10, Sprite.TRANS_NONE, tileX, y, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(GameScreen.frameTiles, 120, 0, 10, 10, Sprite.TRANS_NONE, tileX, bottomEdge, Graphics.TOP | Graphics.LEFT);
		}
		// Left and right edges use the same rule vertically, ending the last tile at bottomEdge.
		for (int i = y + 10; i < bottomEdge; i += 10) {
			final int tileY = (i + 10 > bottomEdge) ? (bottomEdge - 10) : i;
			drawImageRegion(GameScreen.frameTiles, 140, 0, 10, 10, Sprite.TRANS_NONE, x, tileY, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(GameScreen.frameTiles, 150, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, tileY, Graphics.TOP | Graphics.LEFT);
		}
		drawImageRegion(GameScreen.frameTiles, 80, 0, 10, 10, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 100, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, y, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 110, 0, 10, 10, Sprite.TRANS_NONE, x, bottomEdge, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 130, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, bottomEdge, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Slot i is the 20x20 cell at x = i*20. Indices outside 0 to 5 draw nothing.
	 */
	public static void drawSlotIcon(final int slotIndex, final int x, final int y) {
		if (slotIndex >= 0 && slotIndex < 6) {
			drawImageRegion(GameScreen.slotIcons, slotIndex * 20, 0, 20, 20, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Same shape as drawPanelBlue, using the frameTiles tiles at x 0 to 70.
	 */
	public static void drawPanelOrange(final int x, final int y, final int width, final int height) {
		if (width > 20 && height > 20) {
			fillRect(x + 5, y + 5, width - 10, height - 10, 16750848);
		}
		final int rightEdge = x + width + -10;
		final int bottomEdge = y + height + -10;
		for (int i = x + 10; i < rightEdge; i += 10) {
			final int tileX = (i + 10 > rightEdge) ? (rightEdge - 10) : i;
			drawImageRegion(GameScreen.frameTiles, 10, 0, 10, 10, Sprite.TRANS_NONE, tileX, y, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(GameScreen.frameTiles, 40, 0, 10, 10, Sprite.TRANS_NONE, tileX, bottomEdge, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = y + 10; i < bottomEdge; i += 10) {
			final int tileY = (i + 10 > bottomEdge) ? (bottomEdge - 10) : i;
			drawImageRegion(GameScreen.frameTiles, 60, 0, 10, 10, Sprite.TRANS_NONE, x, tileY, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(GameScreen.frameTiles, 70, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, tileY, Graphics.TOP | Graphics.LEFT);
		}
		drawImageRegion(GameScreen.frameTiles, 0, 0, 10, 10, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 20, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, y, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 30, 0, 10, 10, Sprite.TRANS_NONE, x, bottomEdge, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 50, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, bottomEdge, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Same shape as drawPanelBlue, using the frameTiles tiles at x 160 to 230.
	 */
	public static void drawPanelWhite(final int x, final int y, final int width, final int height) {
		if (width > 20 && height > 20) {
			fillRect(x + 5, y + 5, width - 10, height - 10, 16777215);
		}
		final int rightEdge = x + width + -10;
		final int bottomEdge = y + height + -10;
		for (int i = x + 10; i < rightEdge; i += 10) {
			final int tileX = (i + 10 > rightEdge) ? (rightEdge - 10) : i;
			drawImageRegion(GameScreen.frameTiles, 170, 0, 10, 10, Sprite.TRANS_NONE, tileX, y, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(GameScreen.frameTiles, 200, 0, 10, 10, Sprite.TRANS_NONE, tileX, bottomEdge, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = y + 10; i < bottomEdge; i += 10) {
			final int tileY = (i + 10 > bottomEdge) ? (bottomEdge - 10) : i;
			drawImageRegion(GameScreen.frameTiles, 220, 0, 10, 10, Sprite.TRANS_NONE, x, tileY, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(GameScreen.frameTiles, 230, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, tileY, Graphics.TOP | Graphics.LEFT);
		}
		drawImageRegion(GameScreen.frameTiles, 160, 0, 10, 10, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 180, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, y, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 190, 0, 10, 10, Sprite.TRANS_NONE, x, bottomEdge, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 210, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, bottomEdge, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Same shape as drawPanelBlue, using the frameTiles tiles at x 240 to 310.
	 */
	public static void drawPanelGray(final int x, final int y, final int width, final int height) {
		if (width > 20 && height > 20) {
			fillRect(x + 5, y + 5, width - 10, height - 10, 13421772);
		}
		final int rightEdge = x + width + -10;
		final int bottomEdge = y + height + -10;
		for (int i = x + 10; i < rightEdge; i += 10) {
			final int tileX = (i + 10 > rightEdge) ? (rightEdge - 10) : i;
			drawImageRegion(GameScreen.frameTiles, 250, 0, 10, 10, Sprite.TRANS_NONE, tileX, y, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(GameScreen.frameTiles, 280, 0, 10, 10, Sprite.TRANS_NONE, tileX, bottomEdge, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = y + 10; i < bottomEdge; i += 10) {
			final int tileY = (i + 10 > bottomEdge) ? (bottomEdge - 10) : i;
			drawImageRegion(GameScreen.frameTiles, 300, 0, 10, 10, Sprite.TRANS_NONE, x, tileY, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(GameScreen.frameTiles, 310, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, tileY, Graphics.TOP | Graphics.LEFT);
		}
		drawImageRegion(GameScreen.frameTiles, 240, 0, 10, 10, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 260, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, y, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 270, 0, 10, 10, Sprite.TRANS_NONE, x, bottomEdge, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 290, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, bottomEdge, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Same shape as drawPanelBlue, using the frameTiles tiles at x 320 to 390.
	 */
	public static void drawPanelDark(final int x, final int y, final int width, final int height) {
		if (width > 20 && height > 20) {
			fillRect(x + 5, y + 5, width - 10, height - 10, 6710937);
		}
		final int rightEdge = x + width + -10;
		final int bottomEdge = y + height + -10;
		for (int i = x + 10; i < rightEdge; i += 10) {
			final int tileX = (i + 10 > rightEdge) ? (rightEdge - 10) : i;
			drawImageRegion(GameScreen.frameTiles, 330, 0, 10, 10, Sprite.TRANS_NONE, tileX, y, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(GameScreen.frameTiles, 360, 0, 10, 10, Sprite.TRANS_NONE, tileX, bottomEdge, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = y + 10; i < bottomEdge; i += 10) {
			final int tileY = (i + 10 > bottomEdge) ? (bottomEdge - 10) : i;
			drawImageRegion(GameScreen.frameTiles, 380, 0, 10, 10, Sprite.TRANS_NONE, x, tileY, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(GameScreen.frameTiles, 390, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, tileY, Graphics.TOP | Graphics.LEFT);
		}
		drawImageRegion(GameScreen.frameTiles, 320, 0, 10, 10, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 340, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, y, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 350, 0, 10, 10, Sprite.TRANS_NONE, x, bottomEdge, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(GameScreen.frameTiles, 370, 0, 10, 10, Sprite.TRANS_NONE, rightEdge, bottomEdge, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Bobs 1 px with the blink phase, in the opposite direction to drawUpArrow. Anchor 17 is TOP
	 * | HCENTER, so x is the arrow's center.
	 */
	public static void drawDownArrow(final int x, final int y) {
		// isBlinkOn is true for two of every four frames, so the arrow changes position every two
		// frames.
		if (MainCanvas.isBlinkOn()) {
			drawImage(GameScreen.downArrowImage, x, y + 1, Graphics.TOP | Graphics.HCENTER);
		} else {
			drawImage(GameScreen.downArrowImage, x, y - 1, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Centred on x. It sits 1 px higher while the blink is on and 1 px lower otherwise.
	 */
	public static void drawUpArrow(final int x, final int y) {
		if (MainCanvas.isBlinkOn()) {
			drawImage(GameScreen.upArrowImage, x, y - 1, Graphics.TOP | Graphics.HCENTER);
		} else {
			drawImage(GameScreen.upArrowImage, x, y + 1, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Ranks 0 to 6 pick the 20x20 cell at x = rank*20. Any other value draws nothing.
	 */
	public static void drawRankIcon(final int rank, final int x, final int y) {
		if (rank >= 0 && rank < 7) {
			drawImageRegion(GameScreen.rankIcons, rank * 20, 0, 20, 20, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * vehicle picks one of the six vehicle sheets and must be 0 to 5. A negative iconIndex draws the
	 * card alone. Otherwise iconIndex must also be 0 to 5, and the top 20x20 of that sheet's first
	 * cell is drawn 12 px above the card.
	 */
	public static void drawCard(final int vehicle, final int iconIndex, final int x, final int y) {
		// Part 1 is the lower of the two stacked 24x24 cells cut from the vehicle sheet.
		drawImage(GameScreen.vehicleParts[vehicle][1], x, y, Graphics.TOP | Graphics.LEFT);
		if (iconIndex >= 0) {
			drawImageRegion(GameScreen.iconFrames[iconIndex][0], 0, 0, 20, 20, Sprite.TRANS_NONE, x + 2, y - 12, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws three footer buttons at y 284: left is 80 px wide at x 8, centre 30 px at x 105, right
	 * 80 px at x 152. Labels are centred at x 48, 120 and 192 on y 299. A button looks pressed
	 * when state holds its action code or its tap flag is set, but only if this screen is
	 * MainCanvas's current screen. rightLabel is always cast to String, so passing an Image there
	 * throws ClassCastException.
	 */
	public final void drawFooter(final Object leftLabel, final Object centerLabel, final Object rightLabel) {
		if ((GameScreen.state == 5 || GameScreen.leftTapped == 1) && this == MainCanvas.getCurrentScreen()) {
			drawBarAlt(8, 284, 80);
		} else {
			drawBar(8, 284, 80);
		}
		if ((GameScreen.state == 6 || GameScreen.centerTapped == 1) && this == MainCanvas.getCurrentScreen()) {
			drawBarAlt(105, 284, 30);
		} else {
			drawBar(105, 284, 30);
		}
		if ((GameScreen.state == 7 || GameScreen.rightTapped == 1) && this == MainCanvas.getCurrentScreen()) {
			drawBarAlt(152, 284, 80);
		} else {
			drawBar(152, 284, 80);
		}
		if (leftLabel instanceof String) {
			// Subtracting half the font height centres the text line on y 299.
			drawShadowedText((String) leftLabel, 48, 299 - GameGraphics.getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16777215);
		} else if (leftLabel instanceof javax.microedition.lcdui.Image && MainCanvas.isBlinkOn()) {
			drawImage((javax.microedition.lcdui.Image) leftLabel, 48, 299, Graphics.VCENTER | Graphics.HCENTER);
		}
		if (centerLabel instanceof String) {
			drawShadowedText((String) centerLabel, 120, 299 - GameGraphics.getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16777215);
		} else if (centerLabel instanceof javax.microedition.lcdui.Image && MainCanvas.isBlinkOn()) {
			drawImage((javax.microedition.lcdui.Image) centerLabel, 120, 299, Graphics.VCENTER | Graphics.HCENTER);
		}
		drawShadowedText((String) rightLabel, 192, 299 - GameGraphics.getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16777215);
	}

	public final GameScreen getParent() {
		return this.parent;
	}

	/**
	 * Records the currently shown screen as the one to return to. It does nothing when this screen
	 * is already current, so a screen never becomes its own parent this way.
	 */
	public final void rememberCurrent() {
		final GameScreen current = MainCanvas.getCurrentScreen();
		if (current != this) {
			this.parent = current;
		}
	}

	public final void setParent(final GameScreen parent) {
		this.parent = parent;
	}

	/**
	 * setCurrentScreen also hides any wait screen.
	 */
	public final void activate() {
		MainCanvas.setCurrentScreen(this);
	}

	/**
	 * Returns to the remembered screen and clears the link, so a second call does nothing. Without
	 * a parent, the current screen stays as it is.
	 */
	public final void restoreParent() {
		if (this.parent != null) {
			MainCanvas.setCurrentScreen(this.parent);
			this.parent = null;
		}
	}

	/**
	 * Lets the parent refresh through update while this screen stays current. Does nothing without
	 * a parent.
	 */
	public final void notifyParent() {
		if (this.parent != null) {
			this.parent.update();
		}
	}

	/**
	 * Direction hooks called by MainCanvas.runLoop on the active screen every frame the key is
	 * held. The defaults do nothing.
	 */
	public void onLeftKey() {
	}

	public void onRightKey() {
	}

	public void onUpKey() {
	}

	public void onDownKey() {
	}

	/**
	 * runLoop calls onActionA, onActionC and onActionB once each for states 5, 7 and 6, on the
	 * first frame with no key held.
	 */
	public void onActionA() {
	}

	public void onActionC() {
	}

	public void onActionB() {
	}

	/**
	 * Called every frame by runLoop on the current screen, and by notifyParent on a parent.
	 */
	public void update() {
	}

	/**
	 * Forwarded from MainCanvas.pointerPressed and pointerReleased to the active screen.
	 */
	public abstract void onPointerPressed(final int x, final int y);

	public abstract void onPointerReleased(final int x, final int y);

	/**
	 * The footer band spans y 280 to 320 and is split at x 90/91 and 150/151 into the left, centre
	 * and right buttons. A press inside marks only that button as tapped; a press outside the band
	 * leaves the flags unchanged. Example: (100, 300) sets only centerTapped.
	 */
	public static void handleTouchPress(final int x, final int y) {
		if (x >= 0 && x <= 90 && y >= 280 && y <= 320) {
			GameScreen.leftTapped = 1;
			GameScreen.centerTapped = 0;
			GameScreen.rightTapped = 0;
		} else if (x >= 91 && x <= 150 && y >= 280 && y <= 320) {
			GameScreen.leftTapped = 0;
			GameScreen.centerTapped = 1;
			GameScreen.rightTapped = 0;
		} else if (x >= 151 && x <= 240 && y >= 280 && y <= 320) {
			GameScreen.leftTapped = 0;
			GameScreen.centerTapped = 0;
			GameScreen.rightTapped = 1;
		}
	}

	/**
	 * A release over a button queues its action code (5 left, 6 centre, 7 right) for the main loop
	 * to dispatch; a release elsewhere queues nothing. All tap flags are cleared either way, so
	 * sliding off a button cancels its pressed look.
	 */
	public static void handleTouchRelease(final int x, final int y) {
		if (x >= 0 && x <= 90 && y >= 280 && y <= 320) {
			setState(5);
		} else if (x >= 91 && x <= 150 && y >= 280 && y <= 320) {
			setState(6);
		} else if (x >= 151 && x <= 240 && y >= 280 && y <= 320) {
			setState(7);
		}
		GameScreen.leftTapped = 0;
		GameScreen.centerTapped = 0;
		GameScreen.rightTapped = 0;
	}

	/**
	 * Maps a touch y to a visible list row. Rows start at y 41 with a pitch of font height + 4,
	 * the same spacing drawList uses. Returns -1 above the list, at or below y 280, or past
	 * maxVisibleRows. Example: font height 16 gives pitch 20, so y 85 maps to (85-41)/20 = 2.
	 * Adding getScrollOffset gives that row's position among non-null items.
	 */
	public static int getVisibleRow(final int y) {
		if (y - 41 >= 0 && y < 280) {
			final int visIndex = (y - 41) / (GameGraphics.getFontHeight() + 4);
			if (visIndex < GameScreen.maxVisibleRows) {
				return visIndex;
			}
			return -1;
		} else {
			return -1;
		}
	}

	public static int getScrollOffset() {
		return GameScreen.scrollOffset;
	}

	/**
	 * With a title, first draws the full-screen frame, the dark list panel and the title box. With
	 * a null title, only the rows are drawn over what is already there. Null entries take no row.
	 * A selectedIndex that is too large is reset to 0; a negative one highlights no row.
	 */
	public static void drawList(final String title, final Reward[] items, int selectedIndex) {
		if (title != null) {
			drawPanelBlue(0, 0, GameGraphics.screenWidth, GameGraphics.screenHeight);
			drawPanelDark(5, 5, 230, 274);
			drawPanelWhite(32, 14, 178, 26);
			drawShadowedText(title, 120, 27 - GameGraphics.getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
		}
		if (items != null && items.length != 0) {
			if (selectedIndex >= items.length) {
				selectedIndex = 0;
			}
			// The number of non-null items before the selection, which is the selection's position
			// in the drawn sequence.
			int activeCount = 0;
			for (int i = 0; i < selectedIndex; ++i) {
				if (items[i] != null) {
					++activeCount;
				}
			}
			// Scrolling follows the selection's position among non-null items. Once it reaches
			// offset + maxVisibleRows, the offset becomes that position minus maxVisibleRows plus
			// one, so the selection is the last of maxVisibleRows rows. If it falls below the
			// offset, the offset moves to it.
			if (GameScreen.scrollOffset + GameScreen.maxVisibleRows <= activeCount) {
				// Example: maxVisibleRows 9, offset 0 and selection position 9. Since 0+9 <= 9,
				// the offset becomes 9-9+1 = 1, so positions 1 to 9 are shown.
				GameScreen.scrollOffset = activeCount - GameScreen.maxVisibleRows + 1;
			} else if (GameScreen.scrollOffset > activeCount) {
				GameScreen.scrollOffset = activeCount;
			}
			int y = 44;
			// Rows are drawn only while their top is above this limit, which sits near the bottom
			// of the dark panel.
			final int endY = 272 - GameGraphics.getFontHalfHeight();
			int itemCount = 0;
			int itemRow = 0;
			while (itemRow < items.length && y < endY) {
				if (items[itemRow] != null) {
					// Items before scrollOffset are counted but not drawn.
					if (itemCount >= GameScreen.scrollOffset) {
						if (itemRow == selectedIndex) {
							// A strip half a font height tall, drawn behind the selected row's
							// text.
							fillRect(32, y + GameGraphics.getFontHalfHeight() / 2, 178, GameGraphics.getFontHalfHeight(), 65280);
						}
						// The item draws itself at x 42, half a font height below the row top.
						items[itemRow].draw(42, y + GameGraphics.getFontHalfHeight());
						y += GameGraphics.getFontHeight() + 4;
					}
					++itemCount;
				}
				++itemRow;
			}
			// Counts all non-null items up to the last drawn row, including those skipped above
			// the offset. The arrow therefore shows once the list has scrolled or filled past
			// maxVisibleRows.
			if (itemCount > GameScreen.maxVisibleRows) {
				drawUpArrow(210, 50);
			}
			// Continues from the first entry not reached. The down arrow appears only if a
			// non-null item remains below.
			while (itemRow < items.length) {
				if (items[itemRow] != null) {
					drawDownArrow(210, 260);
					break;
				}
				++itemRow;
			}
		}
	}

	/**
	 * Throws the given Throwable as it is, checked or not, without wrapping it. Callers need no
	 * throws clause for it, and it never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T)t;
	}

	static {
		GameScreen.state = 0;
		GameScreen.leftTapped = 0;
		GameScreen.centerTapped = 0;
		GameScreen.rightTapped = 0;
		// Fits rows of font height + 2 into 196 px. Example: font height 12 gives 196/14 = 14
		// rows.
		GameScreen.maxVisibleRows = 196 / (GameGraphics.getFontHeight() + 2);
		GameScreen.scrollOffset = 0;
	}
}
