/*
 * Runs a two-sided exchange. open resets all state and takes the inventory items. load then fills
 * the partner's side whenever a packet arrives, so open must come before load, or reset wipes what
 * load stored. The player builds an offer from the inventory array and the party list, moving
 * through sub-modes that the mode field selects. onActionA first sends the offer as packet 4/1,
 * then a confirmation 4/2. onActionC sends 4/3 and returns to the parent screen. cursor values
 * 0..6 address the top panel and 7..13 the bottom one, and update, the key handlers and the tap
 * boxes all share that numbering.
 */
package app.screen2;

import app.catalog.DigitPickerScreen;
import app.catalog.MessageScreen;
import app.io.PacketBuffer;
import app.screen.PartyScreen;
import app.shop.ItemDetailScreen;
import core.ColoredText;
import core.GameScreen;
import core.Hero;
import core.MainCanvas;
import core.Slot;
import quest.QuestCommands;

import javax.microedition.lcdui.Graphics;

/**
 * Trade screen. The top panel shows the other side's offer (partnerItems, gold, pet), filled by
 * load. The bottom panel shows the player's offer (offeredItems, tradeAmount, offeredPet). All
 * state is static and cleared by reset.
 */
public final class TradeScreen extends GameScreen {

    private static TradeScreen instance = new TradeScreen();
    private static ColoredText partnerName;
    /**
     * Filled by load. The index is the cell position in the top panel.
     */
    private static Slot[] partnerItems = new Slot[5];
    private static Hero pet;
    private static int gold;
    /**
     * Sell slots. Items move here from inventory and go back to inventory at their getPosition()
     * index, so a slot can be empty between filled ones.
     */
    private static Slot[] offeredItems = new Slot[5];
    private static Hero offeredPet;
    /**
     * Set from DigitPickerScreen's total. A value of 0 or below counts as no gold offered, both
     * for the labels and for onActionB.
     */
    private static int tradeAmount;
    private static int cursor;           // 0..4 слоты сумки, 5 монеты, 6 питомец, 7..11 сетка продажи, 12 монеты, 13 питомец-оффер
    /**
     * The array returned by getItemsCopy in open, and null after reset. Items move between it and
     * offeredItems.
     */
    private static Slot[] inventory;
    /**
     * Title color of the top panel: 0x666699 after reset and 0xff9900 once load runs.
     * highlightColor does the same for the bottom panel when onActionA sends the offer.
     */
    private static int frameColor;
    private static int highlightColor;
    private static int mode;             // 0 режим продажи, 1 выбор предмета, 2 выбор питомца, 3 ввод суммы, 4 предложение отправлено, 5 ожидание другой стороны

    public static void open(ColoredText partnerName) {
        // reset runs first because it clears partnerName and inventory; values set before it would
        // be lost.
        reset();

        TradeScreen.partnerName = partnerName;
        inventory = app.shop.InventoryScreen.getItemsCopy();

        // rememberCurrent runs before activate, while the previous screen is still current.
        // restoreParent is later used by onActionC and close.
        instance.rememberCurrent();
        instance.activate();
    }

    public static void load(PacketBuffer buffer) {
        // count is a signed byte, so a negative count reads no slots.
        byte count = buffer.readByte();

        for (int i = 0; i < count; i++) {
            // Every slot is read, even past five, so the buffer stays aligned for the gold and pet
            // that follow. Extra slots are dropped. Cells beyond count keep what they held until
            // reset clears them.
            Slot slot = new Slot(buffer);

            if (i < partnerItems.length) {
                partnerItems[i] = slot;
            }
        }

        gold = buffer.readInt();

        byte flag = buffer.readByte();

        // The pet is read only when flag is above 0; otherwise pet keeps its previous value.
        if (flag > 0) {
            pet = new Hero(buffer);
        }

        frameColor = 0xff9900;
    }

    /**
     * Draws one side at vertical offset top. cursor 0..4 marks an item cell, 5 the gold row, 6 the
     * pet row, and any other value draws no marker. For cell 2, the item sits at x 78 + 62 = 140
     * and the marker is centered at x 138, y top + 49.
     */
    private static void drawPanel(int top, int color, ColoredText title, Slot[] items, int gold, Hero pet, int cursor) {

        if (title != null) {
            fillRect(20, top + 10, 200, 10, color);
            drawLabel(title, 120, top + 15 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER);
        }

        // The item row starts at top + 34, the gold row at top + 68 and the pet row at top + 92.
        // onPointerReleased uses these offsets with top 7 and top 153.
        drawBar(8, top + 34, 68);
        drawShadowedText("Items", 42, top + 49 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xffff00);

        for (int i = 0; i < 5; i++) {
            drawImage(itemCell, 78 + (i * 31), top + 34, Graphics.TOP | Graphics.LEFT);

            if (items[i] != null) {
                items[i].drawSlot(82 + (i * 31), top + 38);

                // A number is drawn over the slot only when getQuantity() is above 1.
                if (items[i].getQuantity() > 1) {
                    drawNumberAligned((78 + (i * 31)) + 30, (top + 34) + 21, countDigits, items[i].getQuantity(), Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        drawPanelWhite(78, top+68, 154, 20);
        drawImage(goldIcon, 88, top + 70, Graphics.TOP | Graphics.HCENTER);
        drawNumberAligned(230,top + 71, goldDigits, gold, Graphics.TOP | Graphics.RIGHT);

        drawBar(8, top + 92, 68);
        drawPanelGray(78,top + 92, 154, 30);

        drawShadowedText( "Питомец", 42, top + 107 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xffff00);

        if (pet != null) {
            drawLabel(pet.name , 82, top + 107 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT);
        }

        if (cursor >= 0 && cursor < 5) {
            drawImage(cursorIcon, 76 + (cursor * 31), top + 49, Graphics.VCENTER | Graphics.HCENTER);
        } else if (cursor == 5) {
            drawImage(cursorIcon, 76, top + 78, Graphics.VCENTER | Graphics.HCENTER);
        } else if (cursor == 6) {
            drawImage(cursorIcon, 76, top + 107, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public final void update() {
        // Modes 1, 2 and 3 replace the trade view with the inventory, the party list or the amount
        // panel, and return early.
        if (mode == 1) {
            app.shop.InventoryScreen.drawInventory(inventory);

            // Only the cancel label is shown while the selected inventory cell is empty.
            if (inventory[app.shop.InventoryScreen.getSelected()] == null) {
                drawFooter("", "", "Отмена");
            } else {
                drawFooter("Просмотр", "Добавить", "Отмена");
            }

            return;
        }

        if (mode == 2) {
            PartyScreen.redraw();

            if (PartyScreen.getCurrent() == null) {
                drawFooter("", "", "Отмена");
            } else {
                drawFooter("Просмотр", "Добавить", "Отмена");
            }

            return;
        }

        if (mode == 3) {
            drawPanelBlue(25, 97, 190, 120);
            drawPanelWhite(82, 180, 120, 20);

            drawImage(goldIcon, 85, 182, Graphics.TOP | Graphics.LEFT);

            drawShadowedText( "Наличные", 56, 190 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xffffff);

            // Shows the player's gold, the same value passed as the first argument to
            // DigitPickerScreen.open.
            drawNumberAligned( 199, 183, goldDigits, CharacterScreen.getGold(), Graphics.TOP | Graphics.RIGHT);

            drawFooter("", "OK", "Отмена");

            return;
        }

        drawPanelBlue(0, 0, screenWidth, screenHeight);
        drawPanelDark(5, 5, 230, 274);

        String leftLabel = "";
        String centerLabel = "";

        // cursor values 7..13 belong to the bottom panel and are passed as cursor - 7, so
        // drawPanel's 0..6 scheme serves both panels. For example, 12 becomes 5, the gold row. The
        // other panel gets -1 and shows no marker.
        if (cursor >= 7) {
            drawPanel(7, frameColor, partnerName, partnerItems, gold, pet, -1);
            drawPanel(153, highlightColor, CharacterScreen.getName(), offeredItems, tradeAmount, offeredPet, cursor - 7);
        } else {
            drawPanel(7, frameColor, partnerName, partnerItems, gold, pet, cursor);
            drawPanel(153, highlightColor, CharacterScreen.getName(), offeredItems, tradeAmount, offeredPet, -1);
        }

        // Mode 5 leaves the left label empty.
        if (mode == 0) {
            leftLabel = "Отправить";
        } else if (mode == 4) {
            leftLabel = "OK";
        }

        // On the top panel, the gold row (cursor 5) never gets a center label.
        if (cursor < 7) {

            if (cursor < 5) {
                if (partnerItems[cursor] != null) {
                    centerLabel = "Просмотр";
                }
            } else if (cursor == 6) {
                if (pet != null) {
                    centerLabel = "Просмотр";
                }
            }

        } else {

            // In mode 0 the center label tells what B will do: add on an empty slot, remove on a
            // filled one. Gold counts as filled when tradeAmount is above 0.
            if (mode == 0) {
                if (cursor < 12) {
                    if (offeredItems[cursor - 7] == null) {
                        centerLabel = "Добавить";
                    } else {
                        centerLabel = "Удалить";
                    }
                } else if (cursor == 12) {
                    if (tradeAmount <= 0) {
                        centerLabel = "Добавить";
                    } else {
                        centerLabel = "Удалить";
                    }
                } else {
                    if (offeredPet == null) {
                        centerLabel = "Добавить";
                    } else {
                        centerLabel = "Удалить";
                    }
                }

            } else if (mode == 4) {

                // After sending, the bottom panel only offers viewing, and the gold row (12) gets
                // no label.
                if (cursor < 12) {
                    if (offeredItems[cursor - 7] != null) {
                        centerLabel = "Просмотр";
                    }
                } else if (cursor == 13) {
                    if (offeredPet != null) {
                        centerLabel = "Просмотр";
                    }
                }
            }
        }

        drawFooter(leftLabel, centerLabel, "Отмена");
    }

    public final void onLeftKey() {
        // Left is ignored in state 3, as right is in state 4, up in state 1 and down in state 2.
        if (getState() == 3) {
            return;
        }

        if (mode == 0 || mode == 4 || mode == 5) {

            // Moves stay within an item row: cells 1..4 and 8..11 step left. Cells 0 and 7 and the
            // rows 5, 6, 12 and 13 stay where they are.
            if ((cursor > 0 && cursor < 5) || (cursor > 7 && cursor < 12)) {
                cursor--;
            }

        } else if (mode == 1) {
            app.shop.InventoryScreen.moveCursorLeft();
        }
    }

    public final void onRightKey() {
        if (getState() == 4) {
            return;
        }

        if (mode == 0 || mode == 4 || mode == 5) {

            // Cells 0..3 and 7..10 step right, so 4 and 11 are the right edges.
            if ((cursor >= 0 && cursor < 4) || (cursor >= 7 && cursor < 11)) {
                cursor++;
            }

        } else if (mode == 1) {
            app.shop.InventoryScreen.moveCursorRight();
        }
    }

    public final void onUpKey() {
        if (getState() == 1) {
            return;
        }

        if (mode == 0 || mode == 4 || mode == 5) {

            // Up moves 5 to 0, 12 to 7, and any bottom item cell 7..11 to 6, the top pet row. The
            // last branch is reached only for 6 and 13, which become 5 and 12. Cells 0..4 stay.
            if (cursor == 5) {
                cursor = 0;
            } else if (cursor == 12) {
                cursor = 7;
            } else if (cursor >= 7 && cursor < 12) {
                cursor = 6;
            } else if (cursor > 5 || cursor > 12) {
                cursor--;
            }
        } else if (mode == 1) {
            app.shop.InventoryScreen.moveCursorUp();
        } else if (mode == 2) {
            PartyScreen.moveUp();
        }
    }

    public final void onDownKey() {
        if (getState() == 2) {
            return;
        }

        if (mode == 0 || mode == 4 || mode == 5) {

            // Down moves 0..4 to 5 and 7..11 to 12. The empty branch keeps 13 in place. The rest
            // step by one: 5 to 6, 6 to 7 (the first bottom cell), and 12 to 13.
            if (cursor < 5) {
                cursor = 5;
            } else if (cursor >= 7 && cursor < 12) {
                cursor = 12;
            } else if (cursor >= 7 && cursor >= 13) {
            } else {
                cursor++;
            }
        } else if (mode == 1) {
            app.shop.InventoryScreen.moveCursorDown();
        } else if (mode == 2) {
            PartyScreen.moveDown();
        }
    }

    public final void onActionB() {
        if (mode == 1) {
            int index = app.shop.InventoryScreen.getSelected();

            if (inventory[index] != null) {

                // The item goes into the first empty sell slot. If all five are full, it stays in
                // inventory but the mode still returns to 0.
                for (int i = 0; i < 5; i++) {
                    if (offeredItems[i] == null) {
                        offeredItems[i] = inventory[index];
                        // The inventory cell is cleared, so the same item cannot be added twice.
                        inventory[index] = null;
                        break;
                    }
                }

                mode = 0;
            }

        } else if (mode == 2) {

            if (PartyScreen.getCurrent() != null) {
                offeredPet = PartyScreen.getCurrent();
                mode = 0;
            }

        } else if (mode == 3) {
            // activate brings this screen back, then the picker's total becomes tradeAmount.
            instance.activate();
            mode = 0;

            tradeAmount = DigitPickerScreen.getTotal();

        } else if (cursor < 7) {

            // The top panel only supports viewing, and this branch does not check mode, so viewing
            // works in modes 0, 4 and 5.
            if (cursor < 5) {
                if (partnerItems[cursor] != null) {
                    ItemDetailScreen.showItem(partnerItems[cursor]);
                }
            } else if (cursor == 6) {
                if (pet != null) {
                    pet.display();
                }
            }

        } else {

            if (mode == 0) {
                // режим продажи

                if (cursor >= 12) {
                    // The gold row toggles: with no amount set it opens the picker for up to the
                    // player's gold, and otherwise it clears the amount to 0. The pet row toggles
                    // the same way between entering mode 2 and clearing offeredPet.
                    if (cursor == 12) {
                        if (tradeAmount <= 0) {
                            mode = 3;
                            DigitPickerScreen.open(CharacterScreen.getGold(), 10, 65, 130);
                        } else {
                            tradeAmount = 0;
                        }
                    } else {
                        if (offeredPet == null) {
                            mode = 2;
                        } else {
                            offeredPet = null;
                        }
                    }
                    return;
                }

                // A filled sell slot goes back to inventory. An empty one switches to mode 1 to
                // pick an item.
                Slot slot = offeredItems[cursor - 7];

                if (slot != null) {

                    // The item goes back into inventory at its getPosition() index, the same value
                    // onActionA sends as the item id.
                    inventory[slot.getPosition()] = slot;
                    offeredItems[cursor - 7] = null;

                } else {
                    mode = 1;
                }

            } else if (mode == 4) {

                // In mode 4, B only views. Mode 5 reaches this branch and does nothing.
                if (cursor < 12) {
                    if (offeredItems[cursor - 7] != null) {
                        ItemDetailScreen.showItem(offeredItems[cursor - 7]);
                    }
                } else if (cursor == 13) {
                    if (offeredPet != null) {
                        offeredPet.display();
                    }
                }
            }
        }
    }

    /**
     * Packet 4/1 holds a count byte, one byte per offered item (getPosition), an int of gold, and a
     * byte pet tier, or -1 for no pet. Two items 3 and 8, 50 gold and no pet give 2, 3, 8, 50, -1.
     * Values are cast to byte, so anything above 127 wraps.
     */
    public final void onActionA() {
        if (mode == 0) {
            // режим продажи
            mode = 4;
            // The orange bottom frame shows that the player's offer was sent.
            highlightColor = 0xff9900;

            int count = 0;

            // Two passes: the first counts the filled slots to size the array, the second collects
            // their getPosition() values. With slots 0 and 3 filled, items has length 2.
            for (int i = 0; i < offeredItems.length; i++) {
                if (offeredItems[i] != null) {
                    count++;
                }
            }

            int[] items = new int[count];
            count = 0;

            for (int i = 0; i < offeredItems.length; i++) {
                if (offeredItems[i] != null) {
                    items[count++] = offeredItems[i].getPosition();
                }
            }

            int petId = -1;

            // The pet's getTier() is sent as its id, and -1 when no pet is offered.
            if (offeredPet != null) {
                petId = offeredPet.getTier();
            }

            PacketBuffer buffer = QuestCommands.beginPacket((byte) 4, 1);
            buffer.writeByte((byte) items.length);

            for (int i = 0; i < items.length; i++) {
                buffer.writeByte((byte) items[i]);
            }

            buffer.writeInt(tradeAmount);
            buffer.writeByte((byte) petId);

            QuestCommands.endPacket();
            return;
        }

        if (mode == 4) {
            // режим принятия решения

            QuestCommands.beginPacket((byte) 4, 2);
            QuestCommands.endPacket();

            MessageScreen.enqueue(new ColoredText(0xffffff, "Жду подтверждения другой стороны"));

            mode = 5;
            return;
        }

        if (mode == 1) {
            // режим выбора предмета

            if (inventory[app.shop.InventoryScreen.getSelected()] != null) {
                ItemDetailScreen.showItem(inventory[app.shop.InventoryScreen.getSelected()]);
            }

        } else if (mode == 2) {
            // режим выбора питомцев

            if (PartyScreen.getCurrent() != null) {
                PartyScreen.getCurrent().display();
            }
        }
    }

    public final void onActionC() {
        // In the trade modes, C sends 4/3 and returns to the parent without calling reset. State
        // is cleared by the next open or by close.
        if (mode == 0 || mode == 4 || mode == 5) {
            QuestCommands.beginPacket((byte) 4, 3);
            QuestCommands.endPacket();

            instance.restoreParent();
        } else {
            // From a sub-mode, C returns to mode 0. Mode 3 also reactivates this screen. Items and
            // the pet already moved stay where they are.
            if (mode == 3) {
                instance.activate();
            }

            mode = 0;
        }
    }

    public static void close() {

        // Restores the parent only when this screen or a MessageScreen is current, such as the
        // waiting message queued by onActionA. reset runs in every case.
        if (MainCanvas.getCurrentScreen() == instance || MainCanvas.getCurrentScreen() instanceof MessageScreen) {
            instance.restoreParent();
        }

        reset();
    }

    private static void reset() {
        partnerName = null;

        for (int i = 0; i < 5; i++) {
            partnerItems[i] = null;
            offeredItems[i] = null;
        }

        pet = null;
        offeredPet = null;

        gold = 0;
        tradeAmount = 0;
        // The cursor starts on the player's first sell slot.
        cursor = 7;

        inventory = null;

        frameColor = 0x666699;
        highlightColor = 0x666699;
        mode = 0;
    }

    public final void onPointerPressed(int x, int y) {
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {

        // Mode 1 hit-tests the inventory grid at origin 68, 20. Mode 2 passes x 12 and the tapped
        // y to PartyScreen.slotAt. In mode 3 only handleTouchRelease runs.
        if (mode == 1) {
            int index = app.shop.InventoryScreen.findSlotAt(68, 20, x, y);

            if (index >= 0) {
                if (index == app.shop.InventoryScreen.getSelected()) {
                    GameScreen.setState(6);
                } else {
                    app.shop.InventoryScreen.setSelected(index);
                }
            }
        } else if (mode == 2) {
            int index = PartyScreen.slotAt(12, y);

            if (index >= 0) {
                if (index == PartyScreen.getSelected()) {
                    GameScreen.setState(6);
                } else {
                    PartyScreen.setSelected(index);
                }
            }
        } else if (mode != 3) {

            // In modes 0, 4 and 5 the boxes follow drawPanel's layout. With top 7, the cells span
            // y 41..71 in 31-wide columns from x 76, the gold row 75..95 and the pet row 98..130.
            // With top 153, the cells span 187..217, gold 221..241 and pet 244..276. Tapping the
            // selected entry calls setState(6); any other tap selects the entry.
            if (x >= 76 && x <= 106 && y >= 41 && y <= 71) {

                if (cursor == 0) {
                    GameScreen.setState(6);
                } else {
                    cursor = 0;
                }

            } else if (x >= 107 && x <= 137 && y >= 41 && y <= 71) {

                if (cursor == 1) {
                    GameScreen.setState(6);
                } else {
                    cursor = 1;
                }

            } else if (x >= 138 && x <= 168 && y >= 41 && y <= 71) {

                if (cursor == 2) {
                    GameScreen.setState(6);
                } else {
                    cursor = 2;
                }

            } else if (x >= 169 && x <= 199 && y >= 41 && y <= 71) {

                if (cursor == 3) {
                    GameScreen.setState(6);
                } else {
                    cursor = 3;
                }

            } else if (x >= 200 && x <= 230 && y >= 41 && y <= 72) {

                if (cursor == 4) {
                    GameScreen.setState(6);
                } else {
                    cursor = 4;
                }

            } else if (x >= 76 && x <= 230 && y >= 75 && y <= 95) {

                if (cursor == 5) {
                    GameScreen.setState(6);
                } else {
                    cursor = 5;
                }

            } else if (x >= 76 && x <= 230 && y >= 98 && y <= 130) {

                if (cursor == 6) {
                    GameScreen.setState(6);
                } else {
                    cursor = 6;
                }

            } else if (x >= 76 && x <= 106 && y >= 187 && y <= 217) {

                if (cursor == 7) {
                    GameScreen.setState(6);
                } else {
                    cursor = 7;
                }

            } else if (x >= 107 && x <= 137 && y >= 187 && y <= 217) {

                if (cursor == 8) {
                    GameScreen.setState(6);
                } else {
                    cursor = 8;
                }

            } else if (x >= 138 && x <= 168 && y >= 187 && y <= 217) {

                if (cursor == 9) {
                    GameScreen.setState(6);
                } else {
                    cursor = 9;
                }

            } else if (x >= 169 && x <= 199 && y >= 187 && y <= 217) {

                if (cursor == 10) {
                    GameScreen.setState(6);
                } else {
                    cursor = 10;
                }

            } else if (x >= 200 && x <= 230 && y >= 187 && y <= 217) {

                if (cursor == 11) {
                    GameScreen.setState(6);
                } else {
                    cursor = 11;
                }

            } else if (x >= 76 && x <= 230 && y >= 221 && y <= 241) {

                if (cursor == 12) {
                    GameScreen.setState(6);
                } else {
                    cursor = 12;
                }

            } else if (x >= 76 && x <= 230 && y >= 244 && y <= 276) {

                if (cursor == 13) {
                    GameScreen.setState(6);
                } else {
                    cursor = 13;
                }
            }
        }

        // Runs for every release, in any mode, whether or not a box was hit.
        handleTouchRelease(x, y);
    }
}
