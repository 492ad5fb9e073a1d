/*
 * Shows a hero's item slots as four rows beside the hero's picture, with the cursor and hero held
 * in static fields. setItems must run first: it stores the hero, resets the cursor to 0 and
 * activates this screen over the current one. A sends a request carrying the hero's tier and the
 * slot index, and B opens the detail screen for the selected item. C returns to the parent screen
 * and drops the hero reference. Tapping a row selects it, and tapping the selected row again sets
 * state 6.
 */
package app.screen;

import app.catalog.MessageScreen;
import app.shop.InventoryScreen;
import app.shop.ItemDetailScreen;
import core.ColoredText;
import core.GameScreen;
import core.Hero;
import app.io.PacketBuffer;
import shop.ShopCommands;

import javax.microedition.lcdui.Graphics;

public final class ItemSlotScreen extends GameScreen {

    private static ItemSlotScreen instance = new ItemSlotScreen();
    /**
     * Slot index under the cursor; update highlights the row whose index equals it and fills the
     * lower panel from that slot's item.
     */
    private static int selected;
    private static Hero hero;

    public static void setItems(Hero owner) {
        hero = owner;
        selected = 0;
        instance.rememberCurrent();
        instance.activate();
    }

    public final void onUpKey() {
        // While getState() returns 1 the up key is ignored; otherwise the cursor stops at 0 rather
        // than wrapping.
        if (getState() == 1)
            return;
        selected--;
        if (selected < 0)
            selected = 0;
    }

    public final void onDownKey() {
        if (getState() == 2)
            return;

        selected++;
        // The wrap uses getItemCount rather than the four drawn rows.
        if (selected >= hero.getItemCount()) {
            selected = 0;
        }
    }

    public final void onActionA() {
        if (hero.getItem(selected) != null) {
            // The request is sent only while the inventory reports a free slot, and this method
            // leaves the hero's slot unchanged locally.
            if (InventoryScreen.getFreeSlots() > 0) {
                PacketBuffer pb = ShopCommands.beginPacket((byte) 2, 5);
                pb.writeByte((byte) hero.getTier());
                pb.writeByte((byte) selected);
                ShopCommands.endPacket();
            } else {
                // With no free slot, a yellow message is queued instead of sending anything.
                MessageScreen.enqueue(new ColoredText(0xFFFF00, "\u0412\u044B\u0431\u0440\u0430\u043D\u043D\u044B\u0439 \u044D\u043B\u0435\u043C\u0435\u043D\u0442 \u043F\u043E\u043B\u043E\u043D"));
            }
        }
    }

    public final void onActionC() {
        restoreParent();
        hero = null;
    }

    public final void onActionB() {
        if (hero.getItem(selected) != null) {
            ItemDetailScreen.showItem(hero.getItem(selected));
        }
    }

    public final void update() {
        drawPanelBlue(0, 0, screenWidth, screenHeight);
        drawPanelDark(7, 7, 226, 272);
        hero.drawAt(46, 54);
        drawPanelWhite(16, 183, 208, 90);
        drawPanelBlue(18, 185, 204, 86);
        int index = 0;
        int y = 28;
        // y runs 28, 59, 90, 121, so exactly four rows (index 0 to 3) are drawn, the same rows
        // onPointerReleased maps taps to.
        while (y < 142) {
            drawImage(itemCell, 78, y, Graphics.TOP | Graphics.LEFT);
            if (index == selected) {
                drawPanelOrange(114, y, 110, 30);
                if (hero.getItem(index) != null) {
                    hero.getItem(index).drawSlot(82, y + 4);
                    drawLabel(hero.getItem(index).getName(), 119, y + 15 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT);
                    // The y offset parses as (86 % (fontHeight + 2)) / 2, centring whole text
                    // lines in the 86-pixel panel; with a font height of 14, 86 % 16 = 6 and 6 / 2
                    // = 3, so the list starts at y = 188.
                    hero.getItem(index).drawList(24, 185 + 86 % (getFontHeight() + 2) / 2, 270, 0);
                }
            } else {
                drawPanelBlue(114, y, 110, 30);
                if (hero.getItem(index) != null) {
                    hero.getItem(index).drawSlot(82, y + 4);
                    drawLabel(hero.getItem(index).getName(), 119, y + 15 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
            index++;
            y += 31;
        }
        if (hero.getItem(selected) != null) {
            // The first footer label appears only when this hero is the party member stored at its
            // own tier.
            if ((PartyScreen.getMember(hero.getTier())) == hero) {
                drawFooter("\u0420\u0430\u0437\u0433\u0440\u0443\u0437\u043A\u0430", "\u041F\u0440\u043E\u0441\u043C\u043E\u0442\u0440", "\u041E\u0442\u043C\u0435\u043D\u0430");
            } else {
                drawFooter("", "\u041F\u0440\u043E\u0441\u043C\u043E\u0442\u0440", "\u041E\u0442\u043C\u0435\u043D\u0430");
            }
        } else {
            drawFooter("", "", "\u041E\u0442\u043C\u0435\u043D\u0430");
        }
    }

    public final void onPointerPressed(int x, int y) {
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        if (y - 28 >= 0) {
            // rows start at y = 28 and are 31 pixels apart
            int index = (y - 28) / 31;
            // Only the name column (x 114 to 224) responds; for example, y = 100 gives 72 / 31 =
            // 2, the third row.
            if (x >= 114 && x <= 224 && index >= 0 && index < 4) {
                if (selected == index) {
                    GameScreen.setState(6);
                } else {
                    selected = index;
                }
            }
        }
        handleTouchRelease(x, y);
    }
}
