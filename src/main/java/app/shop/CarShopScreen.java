/*
 * Runs the car shop screen. `loadPrice` stores the price read from a packet and activates the
 * shared instance. `update` then redraws the grid, the price and `CharacterScreen.getReserve()` on
 * each call. Arrow keys and taps move `selected` over the six cells. Action B sends a one-byte
 * purchase request for a real card and always returns to the parent with a wait screen, while
 * action C only returns.
 */
package app.shop;

import app.catalog.WaitScreen;
import app.screen2.CharacterScreen;
import core.GameScreen;
import app.io.PacketBuffer;
import battle.BattleCommands;

import javax.microedition.lcdui.Graphics;

/**
 * Car shop: a 2x3 grid of the car cards with `selected = cursorCol + cursorRow * 3` (0..5). Cells
 * at or beyond `vehicleParts.length` are drawn empty and cannot be bought.
 */
public final class CarShopScreen extends GameScreen {

    /**
     * Every field is static, so the single instance and all key handlers share one cursor and one
     * price between openings.
     */
    private static final CarShopScreen instance = new CarShopScreen();
    private static int price;
    private static int selected;
    private static int cursorRow, cursorCol;

    /**
     * The price is stored before `activate`, so the first `update` after opening already shows it.
     */
    public static void loadPrice(PacketBuffer buf) {
        price = buf.readInt();
        instance.rememberCurrent();
        instance.activate();
    }

    public final void update() {
        drawPanelBlue(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawPanelDark(7, 7, 226, 272);
        int index = 0;
        // `index` walks the cells row by row, so it equals `selected` for the highlighted cell;
        // row 1, col 2 gives 5.
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                if (index == selected) {
                    drawPanelWhite(28 + col * 66, 37 + row * 76, 52, 56);
                    if (index < vehicleParts.length) {
                        // Only the highlighted card gets `CharacterScreen.getSpriteIndex()`, while
                        // the others pass -1; for col 1, row 1 the card lands at (108, 129).
                        drawCard(index, CharacterScreen.getSpriteIndex(), 54 + col * 66 - 12, 65 + row * 76 - 12);
                    }
                } else {
                    drawPanelGray(28 + col * 66, 37 + row * 76, 52, 56);
                    if (index < vehicleParts.length) {
                        drawCard(index, -1, 54 + col * 66 - 12, 65 + row * 76 - 12);
                    }
                }
                index++;
            }
        }
        drawPanelBlue(16, 184, 208, 80);
        drawPanelWhite(94, 196, 120, 20);
        drawPanelWhite(94, 229, 120, 20);
        drawImage(coinIcon, 97, 198, Graphics.TOP | Graphics.LEFT);
        drawImage(coinIcon, 97, 231, Graphics.TOP | Graphics.LEFT);
        // Both numbers are right-aligned at x 210: the first row shows the loaded price, the
        // second the value from `CharacterScreen.getReserve()`.
        drawNumberAligned(210, 199, goldDigits, price, Graphics.TOP | Graphics.RIGHT);
        drawNumberAligned(210, 232, goldDigits, CharacterScreen.getReserve(), Graphics.TOP | Graphics.RIGHT);
        drawShadowedText("Цена", 28, 206 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFFFF00);
        drawShadowedText("Мини S", 28, 239 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFFFF00);
        drawFooter("", "Купить", "Отмена");
    }

    public final void onLeftKey() {
        if (getState() == 3) {
            return;
        }
        // Columns wrap from 0 to 2, so pressing left at row 1, col 0 gives col 2 and `selected` 5.
        if (cursorCol - 1 < 0) {
            cursorCol = 2;
        } else {
            cursorCol--;
        }
        selected = cursorCol + cursorRow * 3;
    }

    public final void onRightKey() {
        if (getState() == 4) {
            return;
        }
        // Columns wrap from 2 back to 0, the mirror of the left key.
        if (cursorCol + 1 > 2) {
            cursorCol = 0;
        } else {
            cursorCol++;
        }
        selected = cursorCol + cursorRow * 3;
    }

    public final void onUpKey() {
        if (getState() == 1) {
            return;
        }
        // Only two rows exist, so up and down both just toggle between 0 and 1.
        if (cursorRow - 1 < 0) {
            cursorRow = 1;
        } else {
            cursorRow--;
        }
        selected = cursorCol + cursorRow * 3;
    }

    public final void onDownKey() {
        if (getState() == 2) {
            return;
        }
        if (cursorRow + 1 > 1) {
            cursorRow = 0;
        } else {
            cursorRow++;
        }
        selected = cursorCol + cursorRow * 3;
    }

    public final void onActionC() {
        instance.restoreParent();
    }

    public final void onActionB() {
        // A cell at or past `vehicleParts.length` sends nothing, yet the screen still closes and
        // the wait screen starts below.
        if (selected < vehicleParts.length) {
            // The packet body is a single byte holding the grid index 0..5.
            PacketBuffer buf = BattleCommands.beginPacket((byte) 0, 7);
            buf.writeByte((byte) selected);
            BattleCommands.endPacket();
        }
        instance.restoreParent();
        WaitScreen.begin("Подождите");
    }

    public final void onPointerPressed(int x, int y) {
        int row;
        int col;
        for (row = 0; row < 2; row++) {
            for (col = 0; col < 3; col++) {
                // Bounds are inclusive and match the 52x56 panels; a tap at (94, 113) is col 1,
                // row 1, so `selected` becomes 4.
                if (x >= 28 + col * 66 && x <= 28 + col * 66 + 52
                        && y >= 37 + row * 76 && y <= 37 + row * 76 + 56) {
                    selected = row * 3 + col;
                    return;
                }
            }
        }
        // Only taps outside every cell reach the shared touch handling.
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        // Releases always go to the shared touch handling, since cell selection already happened
        // on press.
        handleTouchRelease(x, y);
    }
}
