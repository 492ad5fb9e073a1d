/*
 * Shows a scrollable minimap at 4 pixels per tile in a 224 by 268 view inset 8 pixels. After
 * action A it shows a full-screen image from /map.png instead. setup must run first: it stores the
 * layers, centers small maps, puts the camera on the player within the map bounds, and activates
 * this screen over the one it remembers. Arrow keys move the camera, and action C closes the image
 * or returns to the previous screen.
 */
package app.menu;

import core.Avatar;
import core.GameScreen;
import core.LabelItem;
import core.MainCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapScreen extends GameScreen {

    private static MapScreen instance = new MapScreen();
    private static int tileWidth = 4;
    private static int tileHeight = 4;
    private static int viewWidth = 224;
    private static int viewHeight = 268;
    private static byte[][] terrain;
    private static byte[][] obstacles;
    private static LabelItem[][] objects;
    private static int tileset;
    private static Avatar player;
    private static int mapWidth;
    private static int mapHeight;
    private static int originX;
    private static int originY;
    private static int playerTileX;
    private static int playerTileY;
    private static int cameraX;
    private static int cameraY;
    private static Image mapImage;
    private static int loadState = 0;

    public static void setup(Avatar avatar, int tilesetIndex, byte[][] terrainData, byte[][] obstacleData, LabelItem[][] objectData) {
        tileset = tilesetIndex;
        terrain = terrainData;
        obstacles = obstacleData;
        objects = objectData;
        player = avatar;
        mapWidth = obstacles[0].length;
        mapHeight = obstacles.length;
        originX = 8;
        originY = 8;

        // center a map that is smaller than the view
        if (mapWidth << 2 < viewWidth) {
            // For a 40-tile map, 160 pixels wide, originX becomes 8 + (224 - 160) / 2 = 40.
            originX += (viewWidth - (mapWidth << 2)) / 2;
        }

        if (mapHeight << 2 < viewHeight) {
            originY += (viewHeight - (mapHeight << 2)) / 2;
        }

        playerTileX = player.getCellX();
        playerTileY = player.getCellY();
        // The camera is centered on the player, capped at the far edge, then raised to 0, so a map
        // smaller than the view ends at 0. With mapWidth 40 and the player at x 30, 30 - 28 = 2 is
        // capped at -16 and then raised to 0.
        cameraX = playerTileX - viewWidth / tileWidth / 2;
        cameraY = playerTileY - viewHeight / tileHeight / 2;

        if (cameraX > mapWidth - viewWidth / tileWidth) {
            cameraX = mapWidth - viewWidth / tileWidth;
        }

        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraY > mapHeight - viewHeight / tileHeight) {
            cameraY = mapHeight - viewHeight / tileHeight;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        instance.rememberCurrent();
        instance.activate();
        loadState = 0;
    }

    public final void onLeftKey() {
        if (getState() == 3) {
            return;
        }

        if ((cameraX -= 8) < 0) {
            cameraX = 0;
        }
    }

    public final void onRightKey() {
        if (getState() == 4) {
            return;
        }

        // Each press moves 8 tiles, 32 pixels, with the same clamping order as setup.
        if ((cameraX += 8) > mapWidth - viewWidth / tileWidth) {
            cameraX = mapWidth - viewWidth / tileWidth;
        }

        if (cameraX < 0) {
            cameraX = 0;
        }
    }

    public final void onUpKey() {
        if (getState() == 1) {
            return;
        }

        if ((cameraY -= 8) < 0) {
            cameraY = 0;
        }
    }

    public final void onDownKey() {
        if (getState() == 2) {
            return;
        }

        if ((cameraY += 8) > mapHeight - viewHeight / tileHeight) {
            cameraY = mapHeight - viewHeight / tileHeight;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    public final void onActionA() {
        if (loadState == 0) {
            // loadState is set before loading, so a failed load still switches to image mode, with
            // no image and only the back bar drawn.
            loadState = 1;

            try {
                mapImage = Image.createImage("/map.png");
                return;
            } catch (IOException e) {
            }
        }
    }

    public final void onActionC() {
        // On the minimap, C returns to the remembered screen and drops the obstacle layer; in
        // image mode it goes back to the minimap and releases the image.
        if (loadState == 0) {
            restoreParent();
            obstacles = null;
        } else {
            loadState = 0;
            mapImage = null;
        }
    }

    public final void update() {
        if (loadState == 0) {
            drawPanelBlue(0, 0, screenWidth, screenHeight);
            drawPanelDark(7, 7, 226, 272);

            int sy = originY;

            // Drawing runs from the camera until the screen position passes the view's far edge, 8
            // pixels plus the view size, or the map runs out.
            for (int y = cameraY; sy < viewHeight + 8 && y < mapHeight; y++) {
                int sx = originX;

                for (int x = cameraX; sx < viewWidth + 8 && x < mapWidth; x++) {
                    // The terrain value picks a 4-pixel column in the tileset strip: terrain 3
                    // reads from x 12.
                    drawImageRegion(minimapTiles[tileset], terrain[y][x] << 2, 0, 4, 4, Sprite.TRANS_NONE, sx, sy, 0);

                    if (obstacles[y][x] == 2) {
                        drawFramedRect(sx, sy, tileWidth - 1, tileHeight - 1, 1, 6750207, 6684927);
                    }

                    // Object markers show while the blink is off and the player icon while it is
                    // on, so the two alternate.
                    if (objects[y][x] != null && objects[y][x].getObjectId() < 65535) {
                        if (!MainCanvas.isBlinkOn()) {
                            drawFramedRect(sx, sy, tileWidth, tileHeight, 1, 16711680, 0);
                        }
                    }

                    sx += tileWidth;
                }

                sy += tileHeight;
            }

            // The player's stored tile is drawn relative to the camera, shifted 8 pixels up and
            // left; scrolling moves the camera, not that tile.
            int px = (playerTileX - cameraX) * tileWidth + originX - 8;
            int py = (playerTileY - cameraY) * tileHeight + originY - 8;

            if (px < viewWidth + 8 && py < viewHeight + 8 && MainCanvas.isBlinkOn()) {
                drawSlotIcon(player.getSpriteIndex(), px, py);
            }

            drawFooter("Мир", "", "Отмена");
        } else {
            if (mapImage != null) {
                drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            drawBar(screenWidth - 60, screenHeight - 30, 60);
            drawShadowedText("Назад", screenWidth - 30, screenHeight - 15 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
        }
    }

    public final void onPointerPressed(int x, int y) {
        if (loadState == 0) {
            handleTouchPress(x, y);
        }
    }

    public final void onPointerReleased(int x, int y) {
        if (loadState == 0) {
            handleTouchRelease(x, y);
        } else {
            setState(7);
        }
    }
}
