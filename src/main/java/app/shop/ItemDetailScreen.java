/*
 * Shows one `Slot` full screen: its name at the top and its entry list below, starting at
 * `scroll`. `showItem` sets the slot and resets the scroll before activating. Up and down move the
 * scroll within bounds, and C returns to the parent and drops the slot.
 */
package app.shop;

import core.GameScreen;
import core.Slot;

import javax.microedition.lcdui.Graphics;

public final class ItemDetailScreen extends GameScreen {

    /**
     * Set before activation and cleared on exit, since `update` reads it without a null check.
     */
    private static Slot item;
    private static int scroll;

    private static ItemDetailScreen instance = new ItemDetailScreen();

    public static void showItem(Slot slot) {
        scroll = 0;
        item = slot;
        instance.rememberCurrent();
        instance.activate();
    }

    public final void onUpKey() {
        if (getState() == 1) {
            return;
        }
        // Scroll never goes below 0.
        if (scroll > 0) {
            scroll--;
        }
    }

    public final void onDownKey() {
        if (getState() == 2) {
            return;
        }
        // Keeps six rows visible: with 10 entries in `item.items`, scroll stops at 4.
        if (scroll + 6 < item.items.length) {
            scroll++;
        }
    }

    public final void onActionC() {
        instance.restoreParent();
        // The slot is released only after `restoreParent`, so any later draw of this screen needs
        // a new `showItem`.
        item = null;
    }

    public final void update() {
        drawPanelBlue(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawPanelDark(7, 7, 226, 272);
        drawPanelWhite(50, 15, 140, 30);
        drawPlainLabel(item.getName(), 120, 30 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0);
        item.drawList(30, 55, 260, scroll);
        drawFooter("", "", "Отмена");
    }

    public final void onPointerPressed(int x, int y) {
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        handleTouchRelease(x, y);
    }
}
