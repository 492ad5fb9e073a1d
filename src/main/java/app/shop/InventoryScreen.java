/*
 * Keeps the player's 20-position inventory from server packets and runs the inventory screen on
 * top of it. `load`, `addItem` and `updateSlot` update `items` and `itemCount`. `update` draws the
 * 4x5 grid for the current `mode`. Action B in browse mode opens a choice menu. `onChoice` turns
 * the reply into a use, move, discard or lock request, some through a party pick, the discard list
 * or the password box. The static cursor (`selected`, `cursorRow`, `cursorCol`) and `itemsCopy`
 * are also used by other screens through the static helpers.
 */
package app.shop;

import app.catalog.ChoiceScreen;
import app.catalog.MessageScreen;
import app.catalog.TextInputScreen;
import app.catalog.TextListScreen;
import app.catalog.WaitScreen;
import app.screen.PartyScreen;
import core.ColoredText;
import core.Drawable;
import core.GameScreen;
import core.Hero;
import core.MainCanvas;
import core.Slot;
import app.io.PacketBuffer;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import shop.ShopCommands;

public final class InventoryScreen extends GameScreen implements Drawable, CommandListener {

    private static InventoryScreen instance = new InventoryScreen();

    /**
     * Indexed by each slot's `getPosition()` value, not by arrival order. Empty positions stay null,
     * and its length of 20 must match the 4x5 grid in `drawGrid` and `findSlotAt`.
     */
    private static Slot[] items = new Slot[20];
    /**
     * Filled by `getItemsCopy`; move mode draws it, and it is the same array other screens receive
     * from that method.
     */
    private static Slot[] itemsCopy = new Slot[20];
    /**
     * Kept as the number of filled positions, so `getFreeSlots` with 17 items gives 20 - 17 = 3.
     */
    private static int itemCount;

    /**
     * A grid index 0..19 equal to `cursorCol + cursorRow * 5`.
     */
    private static int selected;
    private static int cursorRow, cursorCol;
    // 0: browsing, 1: choosing a party member, 2: moving an item
    private static int mode;
    /**
     * The position where a move began, recorded in `onChoice` and sent as the source in
     * `onActionB`.
     */
    private static int moveFrom;
    /**
     * True while replies to `onChoice` come from the per-item choice menu. False means the reply
     * comes from the discard confirmation list.
     */
    private static boolean actionMenuOpen;

    /**
     * Index 1 of this list is the confirm choice handled in the `else` branch of `onChoice`.
     */
    private static String[] discardOptions = { "Отмена", "Выкинуть" };

    /**
     * Clears earlier entries, then reads a count byte and that many slots. A position outside
     * 0..19 throws, and a repeated position overwrites the earlier slot while still adding to
     * `itemCount`.
     */
    public static void load(PacketBuffer buf) {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
        // This count also becomes `itemCount`, so the loop reads exactly that many slots from the
        // buffer.
        itemCount = buf.readByte();
        for (int i = 0; i < itemCount; i++) {
            Slot slot = new Slot(buf);
            items[slot.getPosition()] = slot;
        }
    }

    public static void addItem(Slot slot) {
        // The count rises only for an empty position, so replacing an item keeps `itemCount`
        // correct.
        if (items[slot.getPosition()] == null) {
            itemCount++;
        }
        items[slot.getPosition()] = slot;
    }

    /**
     * A value of 0 removes the slot and decrements the count; any other value goes to `setQuantity`.
     * An empty position is ignored, which keeps the count from dropping twice.
     */
    public static void updateSlot(int index, int value) {
        if (items[index] == null) {
            return;
        }
        if (value == 0) {
            items[index] = null;
            itemCount--;
        } else {
            items[index].setQuantity(value);
        }
    }

    public static int getSelected() {
        return selected;
    }

    public static void setSelected(int index) {
        // Indexes outside 0..19 are ignored and the old selection stays.
        if (index >= 0 && index < 20) {
            selected = index;
        }
    }

    public static Slot getSelectedItem() {
        // Returns null when the highlighted cell is empty.
        return items[selected];
    }

    public static int getFreeSlots() {
        return items.length - itemCount;
    }

    public static Slot[] getItemsCopy() {
        // Copies references only into the one shared `itemsCopy` array, so each call overwrites
        // what an earlier caller holds.
        for (int i = 0; i < items.length; i++) {
            itemsCopy[i] = items[i];
        }
        return itemsCopy;
    }

    public static Slot getItem(int index) {
        // Out-of-range indexes give null instead of throwing.
        if (index >= 0 && index < items.length) {
            return items[index];
        }
        return null;
    }

    public static void reset() {
        // Always starts in browse mode, whatever mode the screen was closed in.
        mode = 0;
        instance.rememberCurrent();
        instance.activate();
    }

    public final void update() {
        String left;
        String center;
        String right;
        if (mode == 0) {
            drawInventoryPage(items, selected);
            // The left and center labels are blank on an empty cell, matching `onActionA` and
            // `onActionB` doing nothing there.
            if (items[selected] != null) {
                left = "Просмотр";
                center = "Выбрать";
            } else {
                left = "";
                center = "";
            }
            right = "Отмена";
        } else if (mode == 2) {
            drawInventoryPage(itemsCopy, selected);
            // The red frame blinks between the move's source and the cursor; `moveFrom` 7 is col
            // 2, row 1, drawn at (129, 50).
            if (MainCanvas.isBlinkOn()) {
                drawRect(67 + moveFrom % 5 * 31, 19 + moveFrom / 5 * 31, 31, 31, 0xFF0000);
                drawRect(68 + moveFrom % 5 * 31, 20 + moveFrom / 5 * 31, 29, 29, 0xFF0000);
            } else {
                drawRect(67 + selected % 5 * 31, 19 + selected / 5 * 31, 31, 31, 0xFF0000);
                drawRect(68 + selected % 5 * 31, 20 + selected / 5 * 31, 29, 29, 0xFF0000);
            }
            left = "";
            center = "OK";
            right = "Отмена";
        } else if (mode == 1) {
            // Party-pick mode shows the party screen instead of the grid, and "Использ." appears
            // only when a member is current.
            PartyScreen.redraw();
            if (PartyScreen.getCurrent() != null) {
                left = "";
                center = "Использ.";
            } else {
                left = "";
                center = "";
            }
            right = "Отмена";
        } else {
            // Any other mode value draws nothing, not even the footer.
            return;
        }
        drawFooter(left, center, right);
    }

    public static void drawInventory(Slot[] slots) {
        drawInventoryPage(slots, selected);
    }

    public static void drawInventoryPage(Slot[] slots, int sel) {
        drawPanelBlue(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawPanelGray(7, 7, 226, 272);
        drawPanelBlue(15, 20, 42, 126);
        drawShadowedText("Материал", 36, 62 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
        drawShadowedText("Сырьевые товары", 36, 104 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);

        drawPanelWhite(16, 183, 208, 90);
        drawPanelBlue(18, 185, 204, 86);
        // The description box shows whichever slot `sel` points at, in the array passed in, not
        // always `items`.
        Slot slot = slots[sel];
        if (slot != null) {
            // The y offset centers leftover space: `84 % (h + 2) / 2` runs left to right, so a
            // font height of 14 gives 4 / 2 = 2 and y 185.
            slot.drawList(24, 183 + 84 % (getFontHeight() + 2) / 2, 270, 0);
        }
        // The grid origin (68, 20) is the same one passed to `findSlotAt` by both touch handlers.
        drawGrid(68, 20, slots, sel);
    }

    public static void drawSelectionPanel(int x, int y) {
        // Always draws the live `items` at (42, 48) with the shared selection.
        drawGrid(42, 48, items, selected);
    }

    public static void drawGrid(int baseX, int baseY, Slot[] slots, int sel) {
        // The white box under the 4x31-pixel rows holds the selected item's name.
        drawPanelWhite(baseX, baseY + 127, 154, 30);
        int index = 0;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 5; col++) {
                // Cells are 31 pixels apart, so index 13 (row 2, col 3) sits at (baseX + 93, baseY
                // + 62).
                int x = baseX + col * 31;
                int y = baseY + row * 31;

                drawImage(itemCell, x, y, Graphics.TOP | Graphics.LEFT);
                if (slots[index] != null) {
                    slots[index].drawSlot(x + 4, y + 4);
                    // The number is shown only when `getQuantity()` is above 1.
                    if (slots[index].getQuantity() > 1) {
                        drawNumberAligned(x + 30, y + 21, countDigits, slots[index].getQuantity(), Graphics.TOP | Graphics.RIGHT);
                    }
                    if (index == sel) {
                        // The name appears only when the selected cell holds an item, while the
                        // cursor icon below is drawn even on an empty cell.
                        drawPlainLabel(slots[index].getName(), baseX + 77, baseY + 142 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0);
                    }
                }
                if (index == sel) {
                    drawImage(cursorIcon, x - 6, y + 6, Graphics.TOP | Graphics.LEFT);
                }
                index++;
            }
        }
    }

    public static void moveCursorLeft() {
        // Columns wrap within 0..4 and rows within 0..3. Pressing up at row 0, col 2 gives row 3
        // and `selected` 17.
        cursorCol--;
        if (cursorCol < 0) {
            cursorCol = 4;
        }
        selected = cursorCol + cursorRow * 5;
    }

    public static void moveCursorRight() {
        cursorCol++;
        if (cursorCol > 4) {
            cursorCol = 0;
        }
        selected = cursorCol + cursorRow * 5;
    }

    public static void moveCursorUp() {
        cursorRow--;
        if (cursorRow < 0) {
            cursorRow = 3;
        }
        selected = cursorCol + cursorRow * 5;
    }

    public static void moveCursorDown() {
        cursorRow++;
        if (cursorRow > 3) {
            cursorRow = 0;
        }
        selected = cursorCol + cursorRow * 5;
    }

    public final void onLeftKey() {
        if (getState() == 3) {
            return;
        }
        // In party-pick mode, left and right do nothing; up and down instead move the party
        // screen's cursor.
        if (mode == 0 || mode == 2) {
            moveCursorLeft();
        }
    }

    public final void onRightKey() {
        if (getState() == 4) {
            return;
        }
        if (mode == 0 || mode == 2) {
            moveCursorRight();
        }
    }

    public final void onUpKey() {
        if (getState() == 1) {
            return;
        }
        if (mode == 0 || mode == 2) {
            moveCursorUp();
        } else if (mode == 1) {
            PartyScreen.moveUp();
        }
    }

    public final void onDownKey() {
        if (getState() == 2) {
            return;
        }
        if (mode == 0 || mode == 2) {
            moveCursorDown();
        } else if (mode == 1) {
            PartyScreen.moveDown();
        }
    }

    public final void onActionA() {
        // Works in every mode, including during a move, as long as the highlighted cell holds an
        // item.
        if (items[selected] != null) {
            ItemDetailScreen.showItem(items[selected]);
        }
    }

    public final void onActionC() {
        // In party-pick or move mode, C goes back to browsing without sending anything; only
        // browse mode leaves the screen.
        if (mode == 1) {
            mode = 0;
            return;
        }
        if (mode == 2) {
            mode = 0;
            return;
        }
        mode = 0;
        instance.restoreParent();
    }

    /**
     * Both menus put the lock toggle at position 3, so `onChoice` index 3 serves both the lock
     * and the unlock choice.
     */
    public final void onActionB() {
        Slot slot;
        if (mode == 0) {
            slot = items[selected];
            if (slot == null) {
                return;
            }
            actionMenuOpen = true;
            if (slot.isLocked()) {
                ChoiceScreen.show(slot.getName(), new String[] { "Использ.", "Двигать", "Выкинуть", "Разблокировать", "Отмена" }, this);
            } else {
                ChoiceScreen.show(slot.getName(), new String[] { "Использ.", "Двигать", "Выкинуть", "Блокировка", "Отмена" }, this);
            }
        } else if (mode == 2) {
            // Dropping an item on its own cell sends nothing, but either way the screen goes back
            // to browse mode.
            if (moveFrom != selected) {
                PacketBuffer buf = ShopCommands.beginPacket((byte) 2, 19);
                buf.writeByte((byte) moveFrom);
                buf.writeByte((byte) selected);
                ShopCommands.endPacket();
            }
            mode = 0;
        } else {
            Hero hero;
            // With no current party member nothing is sent and the screen stays in party-pick
            // mode.
            if (mode == 1 && (hero = PartyScreen.getCurrent()) != null) {
                mode = 0;
                PacketBuffer buf = ShopCommands.beginPacket((byte) 2, 1);
                buf.writeByte((byte) selected);
                // The packet carries the item's position and the chosen member's `getTier()`
                // value.
                buf.writeByte((byte) hero.getTier());
                ShopCommands.endPacket();
            }
        }
    }

    public final void onChoice(int which) {
        Slot slot;
        if (actionMenuOpen) {
            if (which == 0) {
                if ((slot = items[selected]) == null) {
                    return;
                }
                // Types 0 and 1 need a party member picked first, type 2 is sent at once, and
                // any other type shows a refusal message.
                if (slot.getType() == 1 || slot.getType() == 0) {
                    mode = 1;
                    return;
                }
                if (slot.getType() == 2) {
                    PacketBuffer buf = ShopCommands.beginPacket((byte) 2, 0);
                    buf.writeByte((byte) selected);
                    ShopCommands.endPacket();
                    return;
                }
                MessageScreen.enqueue(new ColoredText(0xFFFF00, "Нельзя использ."));
                return;
            }
            if (which == 1) {
                // The snapshot taken here is what move mode draws, so the grid shows the inventory
                // as it was when the move began.
                getItemsCopy();
                moveFrom = getSelected();
                mode = 2;
                return;
            }
            if (which == 2) {
                if (items[selected] != null) {
                    TextListScreen.show("Отбрасывается: " + items[selected].getName().getText(), discardOptions, this);
                }
                // Cleared so that the next `onChoice` call is read as the discard list's reply.
                actionMenuOpen = false;
                return;
            }
            if (which == 3) {
                // A locked item asks for a password, whose reply arrives in `commandAction`; an
                // unlocked item is locked at once with no password.
                if (items[selected].isLocked()) {
                    TextInputScreen.open("Пароль разблокировки", 16, this);
                    return;
                }
                WaitScreen.begin("Подождите");
                ShopCommands.sendItemLock(selected, 1, null);
                return;
            }
        } else if (which == 1 && items[selected] != null) {
            PacketBuffer buf = ShopCommands.beginPacket((byte) 2, 6);
            buf.writeByte((byte) selected);
            ShopCommands.endPacket();
        }
    }

    // Sends the unlock password typed into the text input screen.
    public final void commandAction(Command cmd, Displayable source) {
        String text = TextInputScreen.getText();
        WaitScreen.begin("Подождите");
        // The second argument is 0 on this password path and 1 on the lock path in `onChoice`.
        ShopCommands.sendItemLock(selected, 0, text);
    }

    public static int findSlotAt(int baseX, int baseY, int touchX, int touchY) {
        // Each cell starts one pixel inside its drawn cell and spans 32 pixels, so neighbours
        // share an edge. With `baseX` 68, x 100 is in both col 0 and col 1, and col 0 wins because
        // it is tested first.
        int index = 0;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 5; col++) {
                int x = baseX + 1 + col * 31;
                int y = baseY + 1 + row * 31;
                if (touchX >= x && touchX <= x + 31 && touchY >= y && touchY <= y + 31) {
                    return index;
                }
                index++;
            }
        }
        // -1 means the touch missed the grid, which callers check before using the result.
        return -1;
    }

    public final void onPointerPressed(int x, int y) {
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        int hit;
        if (mode == 1) {
            // Party-pick mode tests the party list with a fixed x of 12, so only the touch's y
            // matters there.
            hit = PartyScreen.slotAt(12, y);
            if (hit >= 0) {
                if (hit == PartyScreen.getSelected()) {
                    setState(6);
                } else {
                    PartyScreen.setSelected(hit);
                }
            }
        } else {
            hit = findSlotAt(68, 20, x, y);
            if (hit >= 0) {
                // Tapping the highlighted cell again sets state 6, while a different cell only
                // moves `selected`.
                if (selected == hit) {
                    setState(6);
                } else {
                    selected = hit;
                }
            }
        }
        handleTouchRelease(x, y);
    }
}
