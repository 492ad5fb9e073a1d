/*
 * Lets the player set nine fight values: an attack choice plus four blocks, each a percentage and
 * a level. The values are drawn each frame and sent to the server as one packet on confirm. Key
 * handlers change shared static fields, update() only reads them, and onActionA() writes them out
 * in a fixed order. resetScreen() resets only the cursor, so the other values keep the player's
 * last choices for as long as the class stays loaded.
 */
package app.screen2;

import app.catalog.WaitScreen;
import app.io.PacketBuffer;
import core.GameGraphics;
import core.GameScreen;
import core.MainCanvas;
import shop.ShopCommands;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/** Fight settings: attack choice and medicine use thresholds, sent to the server on start */
public final class FightTrainingScreen extends GameScreen {

    /**
     * The single screen object. The constructor is private, so resetScreen() is the only way to
     * activate it.
     */
    private static FightTrainingScreen instance = new FightTrainingScreen();

    /* skill/attribute selectors */
    private static int selectedRow;          // cursor, 0-8
    /**
     * The value is sent as attackChoice - 1, so 0 goes out as -1 and choice 3 goes out as 2.
     */
    private static int attackChoice;         // attack choice: 0 normal attack, 1-4 skill
    /**
     * Each percentage starts at 50 and is clamped to 0..95 by the left and right handlers, so it
     * always fits in the signed byte written by onActionA().
     */
    private static int rowOnePercent = 50;   // percentage, steps of 5
    private static int rowTwoPercent = 50;
    private static int rowThreePercent = 50;
    private static int rowFourPercent = 50;
    /**
     * Levels start at 0. Rows one and two can reach 4, while rows three and four stop at 3 (see
     * onRightKey). Only the values 0..3 map to an icon by arithmetic in update().
     */
    private static int rowOneLevel = 0;
    private static int rowTwoLevel = 0;
    private static int rowThreeLevel = 0;
    private static int rowFourLevel = 0;

    private FightTrainingScreen() {
    }

    /** Resets the cursor and shows the screen */
    public static void resetScreen() {
        // Only the cursor returns to the attack row; all chosen values are left as they were.
        selectedRow = 0;
        instance.activate();
    }

    /* left-key handler — lowers the value of the selected row */
    public final void onLeftKey() {
        // Does nothing while getState() returns 3. The other key handlers test other state values.
        if (getState() == 3) return;
        if (selectedRow == 0) {
            // The attack choice wraps instead of clamping: 0 goes to 4, so the five choices cycle.
            if (--attackChoice < 0) {
                attackChoice = 4;
            }
        } else if (selectedRow == 1) {
            // The value clamps at the floor: 5 - 5 = 0 is kept, and 0 - 5 = -5 is reset to 0.
            if ((rowOnePercent -= 5) < 0) {
                rowOnePercent = 0;
            }
        } else if (selectedRow == 2) {
            // A level never goes below 0. Pressing left at 0 leaves it at 0.
            if (--rowOneLevel < 0) {
                rowOneLevel = 0;
            }
        } else if (selectedRow == 3) {
            if ((rowTwoPercent -= 5) < 0) {
                rowTwoPercent = 0;
            }
        } else if (selectedRow == 4) {
            if (--rowTwoLevel < 0) {
                rowTwoLevel = 0;
            }
        } else if (selectedRow == 5) {
            if ((rowThreePercent -= 5) < 0) {
                rowThreePercent = 0;
            }
        } else if (selectedRow == 6) {
            if (--rowThreeLevel < 0) {
                rowThreeLevel = 0;
            }
        } else if (selectedRow == 7) {
            if ((rowFourPercent -= 5) < 0) {
                rowFourPercent = 0;
            }
        } else if (selectedRow == 8) {
            if (--rowFourLevel < 0) {
                rowFourLevel = 0;
            }
        }
    }

    public final void onActionB() {
        if (getState() == 4) return;
    }

    /* right-key handler — raises the value of the selected row */
    public final void onRightKey() {
        // Does nothing while getState() returns 4.
        if (getState() == 4) return;
        if (selectedRow == 0) {
            // The attack choice wraps 4 back to 0, matching the wrap in onLeftKey.
            if (++attackChoice > 4) {
                attackChoice = 0;
            }
        } else if (selectedRow == 1) {
            // The value clamps at the ceiling: 90 + 5 = 95 is kept, and 95 + 5 = 100 is reset to
            // 95.
            if ((rowOnePercent += 5) > 95) {
                rowOnePercent = 95;
            }
        } else if (selectedRow == 2) {
            // Rows one and two allow level 4, which update() draws with the fixed icon cell at x
            // 1034 rather than a computed one.
            if (++rowOneLevel > 4) {
                rowOneLevel = 4;
            }
        } else if (selectedRow == 3) {
            if ((rowTwoPercent += 5) > 95) {
                rowTwoPercent = 95;
            }
        } else if (selectedRow == 4) {
            if (++rowTwoLevel > 4) {
                rowTwoLevel = 4;
            }
        } else if (selectedRow == 5) {
            if ((rowThreePercent += 5) > 95) {
                rowThreePercent = 95;
            }
        } else if (selectedRow == 6) {
            // Rows three and four stop at 3, so update() can index their icons directly without
            // the level-4 special case.
            if (++rowThreeLevel > 3) {
                rowThreeLevel = 3;
            }
        } else if (selectedRow == 7) {
            if ((rowFourPercent += 5) > 95) {
                rowFourPercent = 95;
            }
        } else if (selectedRow == 8) {
            if (++rowFourLevel > 3) {
                rowFourLevel = 3;
            }
        }
    }

    /* up-key row selection */
    public final void onUpKey() {
        // Does nothing while getState() returns 1. The rows run 0 for attack, then odd rows for a
        // block's percentage and even rows for its level, with row 8 being block four's level.
        if (getState() == 1) return;
        // Moving up from row 0 wraps to row 8.
        --selectedRow;
        if (selectedRow < 0) {
            selectedRow = 8;
        }
    }

    /* down-key row selection */
    public final void onDownKey() {
        // Does nothing while getState() returns 2. Moving down from row 8 wraps back to row 0.
        if (getState() == 2) return;
        ++selectedRow;
        if (selectedRow > 8) {
            selectedRow = 0;
        }
    }

    /* start: sends the chosen settings */
    public final void onActionA() {
        // The map reload and the wait screen come before the packet is built, so the reply is
        // handled while the wait screen is shown.
        app.menu.GameScreen.reloadMap();
        WaitScreen.begin("\u041F\u043E\u0434\u043E\u0436\u0434\u0438\u0442\u0435");
        // The packet carries command 2, sub-code 16 and nine bytes. The four percentages come
        // first, then the attack byte, then the four levels. This is not the on-screen row order,
        // where each percentage is followed by its level.
        PacketBuffer buf = ShopCommands.beginPacket((byte) 2, 16);
        buf.writeByte((byte) rowOnePercent);
        buf.writeByte((byte) rowTwoPercent);
        buf.writeByte((byte) rowThreePercent);
        buf.writeByte((byte) rowFourPercent);
        // Shifts the attack choice down by one. For example, a stored 1 is sent as 0.
        buf.writeByte((byte) (attackChoice - 1));
        buf.writeByte((byte) rowOneLevel);
        buf.writeByte((byte) rowTwoLevel);
        buf.writeByte((byte) rowThreeLevel);
        buf.writeByte((byte) rowFourLevel);
        // Closes and sends the packet built above. Nothing on this screen changes after sending.
        ShopCommands.endPacket();
    }

    /* cancel */
    public final void onActionC() {
        // Cancel sends nothing. Edited values stay in the static fields and reappear on the next
        // resetScreen().
        app.menu.GameScreen.reloadMap();
    }

    /* main rendering for the settings screen */
    public final void update() {
        // 1) background
        drawPanelBlue(0, 0, screenWidth, screenHeight);
        // 2) frame
        drawPanelDark(7, 7, 226, 272);
        // 3) value boxes
        drawPanelWhite(116, 24, 104, 30);   // main skill row
        // Each value box is 30 px tall. Its row centre (105, 145, 212, 252) is the y used by the
        // matching label. The number is drawn 8 px below the box top and the icon 4 px below it.
        drawPanelWhite(116, 90, 44, 30);    // first rating row
        drawPanelWhite(116, 130, 44, 30);   // second rating row
        drawPanelWhite(116, 197, 44, 30);   // third rating row
        drawPanelWhite(116, 237, 44, 30);   // fourth rating row
        // 4) tiles next to each rating block
        drawImage(itemCell, 190, 90, Graphics.TOP | Graphics.LEFT);
        // The item cells sit at x 190, and update() draws the level icons 4 px inside them at x
        // 194.
        drawImage(itemCell, 190, 130, Graphics.TOP | Graphics.LEFT);
        drawImage(itemCell, 190, 197, Graphics.TOP | Graphics.LEFT);
        drawImage(itemCell, 190, 237, Graphics.TOP | Graphics.LEFT);
        // 5) header rules + labels
        fillRect(20, 72, 200, 1, 0x000000);
        // Each divider is two 1 px lines, black over grey, at y 72/73 and 179/180. The section
        // titles are centred on y 72 and 179.
        fillRect(20, 73, 200, 1, 0xCCCCCC);
        fillRect(20, 179, 200, 1, 0x000000);
        fillRect(20, 180, 200, 1, 0xCCCCCC);
        // Subtracting getFontHalfHeight() from the row centre centres the text vertically. For
        // example, the box at y 24..54 has centre 39.
        GameGraphics.drawShadowedText("Атака", 20, 39 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFFFF00);
        GameGraphics.drawShadowedText("Жизнь ниже", 20, 105 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFF0000);
        GameGraphics.drawShadowedText("Чем физич.", 20, 145 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0x66FF00);
        GameGraphics.drawShadowedText("Жизнь ниже", 20, 212 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFF0000);
        GameGraphics.drawShadowedText("Чем физич.", 20, 252 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0x66FF00);
        // 6) section titles and percentage values
        GameGraphics.drawShadowedText("Конец борьбы исп. лекарств", 120, 72 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        GameGraphics.drawShadowedText("Борьба исп. лекарств", 120, 179 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        // The value is right-aligned to x 148. A fixed cell of the same strip (index 15) is then
        // drawn right-aligned at x 159, just after the number.
        GameGraphics.drawNumberAligned(148, 98, digitStrip, rowOnePercent, Graphics.TOP | Graphics.RIGHT);
        GameGraphics.drawSpriteCell(159, 98, digitStrip, 15, Graphics.TOP | Graphics.RIGHT);
        GameGraphics.drawNumberAligned(148, 138, digitStrip, rowTwoPercent, Graphics.TOP | Graphics.RIGHT);
        GameGraphics.drawSpriteCell(159, 138, digitStrip, 15, Graphics.TOP | Graphics.RIGHT);
        GameGraphics.drawNumberAligned(148, 205, digitStrip, rowThreePercent, Graphics.TOP | Graphics.RIGHT);
        GameGraphics.drawSpriteCell(159, 205, digitStrip, 15, Graphics.TOP | Graphics.RIGHT);
        GameGraphics.drawNumberAligned(148, 245, digitStrip, rowFourPercent, Graphics.TOP | Graphics.RIGHT);
        GameGraphics.drawSpriteCell(159, 245, digitStrip, 15, Graphics.TOP | Graphics.RIGHT);
        // 7) top-skill name on the right (green)
        if (attackChoice == 0) {
            // x 168 is the centre of the attack box, whose left edge is 116 and whose width is
            // 104: 116 + 52 = 168. Values outside 0..4 draw no name.
            GameGraphics.drawShadowedText("Общее нападение", 168, 39 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0x66FF00);
        } else if (attackChoice == 1) {
            GameGraphics.drawShadowedText("Навык 1", 168, 39 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0x66FF00);
        } else if (attackChoice == 2) {
            GameGraphics.drawShadowedText("Навык 2", 168, 39 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0x66FF00);
        } else if (attackChoice == 3) {
            GameGraphics.drawShadowedText("Навык 3", 168, 39 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0x66FF00);
        } else if (attackChoice == 4) {
            GameGraphics.drawShadowedText("Навык 4", 168, 39 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0x66FF00);
        }
        // 8) 4 sprite rows
        if (rowOneLevel > 3) {
            // The icon strip holds 22 px cells side by side, so cell n starts at n * 22. Row one
            // uses cells 0..3, and level 4 uses the cell at x 1034, which is 47 * 22.
            drawImageRegion(itemIcons, 1034, 0, 22, 22, Sprite.TRANS_NONE, 194, 94, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImageRegion(itemIcons, rowOneLevel * 22, 0, 22, 22, Sprite.TRANS_NONE, 194, 94, Graphics.TOP | Graphics.LEFT);
        }
        if (rowTwoLevel > 3) {
            drawImageRegion(itemIcons, 1034, 0, 22, 22, Sprite.TRANS_NONE, 194, 134, Graphics.TOP | Graphics.LEFT);
        } else {
            // Row two is offset by four cells. For example, level 2 gives (2 + 4) * 22 = 132.
            drawImageRegion(itemIcons, (rowTwoLevel + 4) * 22, 0, 22, 22, Sprite.TRANS_NONE, 194, 134, Graphics.TOP | Graphics.LEFT);
        }
        // Rows three and four reuse the cell ranges of rows one and two. Their levels stop at 3,
        // so no level-4 branch is needed.
        drawImageRegion(itemIcons, rowThreeLevel * 22, 0, 22, 22, Sprite.TRANS_NONE, 194, 201, Graphics.TOP | Graphics.LEFT);
        drawImageRegion(itemIcons, (rowFourLevel + 4) * 22, 0, 22, 22, Sprite.TRANS_NONE, 194, 241, Graphics.TOP | Graphics.LEFT);
        // 9) cursor (blink-arrow) on the selected row
        if (selectedRow == 0) {
            // The blink flag moves each arrow 1 px outward (left arrow 101 to 100, right arrow 220
            // to 221), so the cursor pulses. Both arrows come from one up-arrow image rotated 270
            // and 90 degrees.
            if (MainCanvas.isBlinkOn()) {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 101, 29, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 220, 29, Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 100, 29, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 221, 29, Graphics.TOP | Graphics.LEFT);
            }
        } else if (selectedRow == 1) {
            if (MainCanvas.isBlinkOn()) {
                // For a percentage row, the arrows bracket its box: the left arrow sits before x
                // 116 and the right arrow at the box's right edge, 116 + 44 = 160.
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 101, 95, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 160, 95, Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 100, 95, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 161, 95, Graphics.TOP | Graphics.LEFT);
            }
        } else if (selectedRow == 2) {
            if (MainCanvas.isBlinkOn()) {
                // For a level row, the arrows bracket the item cell instead: x 175 on the left and
                // 220 on the right.
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 175, 95, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 220, 95, Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 174, 95, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 221, 95, Graphics.TOP | Graphics.LEFT);
            }
        } else if (selectedRow == 3) {
            if (MainCanvas.isBlinkOn()) {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 101, 135, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 160, 135, Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 100, 135, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 161, 135, Graphics.TOP | Graphics.LEFT);
            }
        } else if (selectedRow == 4) {
            if (MainCanvas.isBlinkOn()) {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 175, 135, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 220, 135, Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 174, 135, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 221, 135, Graphics.TOP | Graphics.LEFT);
            }
        } else if (selectedRow == 5) {
            if (MainCanvas.isBlinkOn()) {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 101, 202, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 160, 202, Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 100, 202, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 161, 202, Graphics.TOP | Graphics.LEFT);
            }
        } else if (selectedRow == 6) {
            if (MainCanvas.isBlinkOn()) {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 175, 202, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 220, 202, Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 174, 202, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 221, 202, Graphics.TOP | Graphics.LEFT);
            }
        } else if (selectedRow == 7) {
            if (MainCanvas.isBlinkOn()) {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 101, 242, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 160, 242, Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 100, 242, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 161, 242, Graphics.TOP | Graphics.LEFT);
            }
        } else if (selectedRow == 8) {
            if (MainCanvas.isBlinkOn()) {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 175, 242, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 220, 242, Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT270, 174, 242, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(upArrowImage, 0, 0, upArrowImage.getWidth(), upArrowImage.getHeight(), Sprite.TRANS_ROT90, 221, 242, Graphics.TOP | Graphics.LEFT);
            }
        }
        // 10) footer
        drawFooter("Начало", "", "Отмена");
    }

    /**
     * Touch presses go straight to the shared GameScreen handler, with no hit-testing on this
     * screen.
     */
    public final void onPointerPressed(int x, int y) {
        handleTouchPress(x, y);
    }

    /**
     * Touch releases likewise go to the shared handler. Rows and values change only through the
     * key handlers above.
     */
    public final void onPointerReleased(int x, int y) {
        handleTouchRelease(x, y);
    }
}
