/*
 * Collects two or three inventory items into craft rows and sends their grid positions as one
 * build request. `open` clears all state and takes a working copy of the inventory, which is the
 * array shared through `InventoryScreen.getItemsCopy`. In list mode the keys move over three craft
 * rows plus build and cancel rows. Choosing an empty row switches to grid mode, which borrows
 * `InventoryScreen`'s static cursor and drawing. Picking an item there moves it from the copy into
 * the chosen row and returns to the list.
 */
package app.shop;

import app.catalog.MessageScreen;
import app.catalog.WaitScreen;
import core.ColoredText;
import core.GameScreen;
import core.Slot;
import app.io.PacketBuffer;
import battle.BattleCommands;

import javax.microedition.lcdui.Graphics;

public final class CraftScreen extends GameScreen {

    private static CraftScreen instance = new CraftScreen();

    /**
     * Holds 0..4: rows 0..2 are craft rows, 3 is build and 4 is cancel, clamped by the up and down
     * keys.
     */
    private static int selectedSlot;
    /**
     * A null entry is an empty craft row, and each filled entry is a reference taken out of
     * `inventory`.
     */
    private static Slot[] craftSlots = new Slot[3];

    /**
     * This is the very array `InventoryScreen.getItemsCopy` returns, so nulling cells here changes
     * that shared copy but not `InventoryScreen.items`.
     */
    private static Slot[] inventory;
    /**
     * True shows the craft list; false shows the inventory grid for picking an item.
     */
    private static boolean listMode;

    /**
     * Left edge of the list panel, used both when drawing and in the touch hit test.
     */
    private static int baseX = 52;

    static {
        listMode = true;
    }

    /**
     * `reset` runs first so rows or a mode left over from an earlier session do not leak in before
     * the fresh copy is taken.
     */
    public static void open() {
        reset();
        inventory = InventoryScreen.getItemsCopy();
        instance.rememberCurrent();
        instance.activate();
    }

    public final void onLeftKey() {
        // In grid mode, left and right move `InventoryScreen`'s own cursor, so its `selected`
        // value is the one read by this screen's grid handling.
        if (getState() == 3 || listMode) {
            return;
        }
        if (!listMode) {
            InventoryScreen.moveCursorLeft();
        }
    }

    public final void onRightKey() {
        if (getState() == 4 || listMode) {
            return;
        }
        if (!listMode) {
            InventoryScreen.moveCursorRight();
        }
    }

    public final void onUpKey() {
        if (getState() == 1) {
            return;
        }
        // Moving up in the list stops at row 0, and moving down stops at row 4.
        if (listMode) {
            selectedSlot--;
            if (selectedSlot < 0) {
                selectedSlot = 0;
                return;
            }
        } else {
            InventoryScreen.moveCursorUp();
        }
    }

    public final void onDownKey() {
        if (getState() == 2) {
            return;
        }
        if (listMode) {
            selectedSlot++;
            if (selectedSlot > 4) {
                selectedSlot = 4;
                return;
            }
        } else {
            InventoryScreen.moveCursorDown();
        }
    }

    public final void onActionA() {
        if (!listMode) {
            // In grid mode the highlighted inventory cell opens the detail screen; in list mode A
            // behaves exactly like B.
            ItemDetailScreen.showItem(inventory[InventoryScreen.getSelected()]);
        } else {
            onActionB();
        }
    }

    public final void onActionC() {
        // In list mode, C drops the whole session, including items moved into rows. In grid mode
        // it only returns to the list.
        if (listMode) {
            reset();
            instance.restoreParent();
        } else {
            listMode = true;
        }
    }

    public final void onActionB() {
        if (listMode) {
            if (selectedSlot < 3) {
                // An empty row switches to grid mode and keeps `selectedSlot`, so the item picked
                // next lands in this row.
                if (craftSlots[selectedSlot] == null) {
                    listMode = false;
                    return;
                }
                // A removed item goes back to the first empty cell of the copy, which may differ
                // from its old cell; its `getPosition()` is unchanged.
                for (int i = 0; i < inventory.length; i++) {
                    if (inventory[i] == null) {
                        inventory[i] = craftSlots[selectedSlot];
                        break;
                    }
                }
                craftSlots[selectedSlot] = null;
            } else if (selectedSlot == 3) {
                // Counts filled rows; with only one or none, a message is queued and nothing is
                // sent.
                int count = 0;
                for (int i = 0; i < craftSlots.length; i++) {
                    if (craftSlots[i] != null) {
                        count++;
                    }
                }
                if (count <= 1) {
                    MessageScreen.enqueue(new ColoredText(0xFFFFFF, "Встроенные в 2 или более предметов"));
                    return;
                }
                // `slots` is sized to the filled count and filled in row order, so its length is
                // the count byte written below.
                int[] slots = new int[count];
                int j = 0;
                for (int i = 0; i < craftSlots.length; i++) {
                    if (craftSlots[i] != null) {
                        // Sends grid positions in `InventoryScreen.items`, skipping empty rows.
                        // With rows 0 and 2 filled, the bytes are a count of 2 and then the two
                        // positions.
                        slots[j++] = craftSlots[i].getPosition();
                    }
                }
                // After the packet, everything is reset before returning, so reopening starts from
                // an empty list.
                PacketBuffer buf = BattleCommands.beginPacket((byte) 0, 6);
                buf.writeByte((byte) slots.length);
                for (int i = 0; i < slots.length; i++) {
                    buf.writeByte((byte) slots[i]);
                }
                BattleCommands.endPacket();
                reset();
                instance.restoreParent();
                WaitScreen.begin("Подождите");
            } else if (selectedSlot == 4) {
                reset();
                instance.restoreParent();
                return;
            }
        } else {
            // Nulling the cell in the copy stops one item from being put into two rows.
            if (inventory[InventoryScreen.getSelected()] != null) {
                craftSlots[selectedSlot] = inventory[InventoryScreen.getSelected()];
                inventory[InventoryScreen.getSelected()] = null;
                listMode = true;
            }
        }
    }

    public final void update() {
        if (listMode) {
            // List mode calls `notifyParent` before drawing its own panel, while grid mode draws
            // the full inventory page instead.
            instance.notifyParent();
            int y = 32;
            drawPanelBlue(baseX, y, 136, 215);
            drawPanelWhite(baseX + 6, y + 5, 124, 30);
            drawPanelOrange(baseX + 8, y + 7, 120, 26);
            drawShadowedText("Строить", baseX + 68, y + 20 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFF00);
            // Rows start at y 72 and step by 35: craft rows at 72, 107 and 142, build at 177,
            // cancel at 212, the same spacing the touch test divides by.
            y += 40;
            for (int i = 0; i < 3; i++) {
                drawImage(itemCell, baseX + 6, y, Graphics.TOP | Graphics.LEFT);
                if (selectedSlot == i) {
                    drawBarAlt(baseX + 40, y, 90);
                } else {
                    drawBar(baseX + 40, y, 90);
                }
                if (craftSlots[i] == null) {
                    drawShadowedText("Добавить", baseX + 85, y + 15 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
                } else {
                    craftSlots[i].drawSlot(baseX + 11, y + 4);
                    drawShadowedText("Удалить", baseX + 85, y + 15 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
                }
                y += 35;
            }
            for (int i = 3; i < 5; i++) {
                if (i == selectedSlot) {
                    drawBarAlt(baseX + 6, y, 124);
                } else {
                    drawBar(baseX + 6, y, 124);
                }
                if (i == 3) {
                    drawShadowedText("Строить", baseX + 68, y + 15 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
                } else {
                    drawShadowedText("Отмена", baseX + 68, y + 15 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
                }
                y += 35;
            }
        } else {
            // Grid mode draws the working copy with `InventoryScreen`'s shared cursor, so cells
            // already placed in rows show as empty.
            InventoryScreen.drawInventory(inventory);
            if (inventory[InventoryScreen.getSelected()] != null) {
                drawFooter("Просмотр", "Удалить", "Отмена");
            } else {
                drawFooter("", "", "Отмена");
            }
        }
    }

    /**
     * `inventory` becomes null here, so grid-mode handling works only after `open` has taken a new
     * copy.
     */
    private static void reset() {
        selectedSlot = 0;
        listMode = true;
        inventory = null;
        for (int i = 0; i < craftSlots.length; i++) {
            craftSlots[i] = null;
        }
    }

    public final void onPointerPressed(int x, int y) {
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        if (!listMode) {
            int hit;
            // The grid origin (68, 20) matches where `drawInventoryPage` draws it. Tapping the
            // highlighted cell sets state 6, while another cell only moves the highlight.
            if ((hit = InventoryScreen.findSlotAt(68, 20, x, y)) >= 0) {
                if (hit == InventoryScreen.getSelected()) {
                    setState(6);
                } else {
                    InventoryScreen.setSelected(hit);
                }
            }
            handleTouchRelease(x, y);
            return;
        }
        // List rows start at y = 72 and are 35 pixels high.
        int row = -1;
        // Example: y 180 gives (180 - 72) / 35 = 3, the build row; a y above 72 leaves row at -1
        // and misses.
        if (y - 72 >= 0) {
            row = (y - 72) / 35;
        }
        // x must lie in 52..187, the panel width, and a hit sets state 6 after selecting the row.
        if (x >= baseX && x < baseX + 136 && row >= 0 && row < 5) {
            selectedSlot = row;
            setState(6);
            return;
        }
        // Any list-mode release outside the rows sets state 7.
        setState(7);
    }
}
