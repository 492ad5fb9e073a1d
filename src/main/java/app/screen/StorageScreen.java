/*
 * Loads the storage contents from a packet, takes the carried list from PartyScreen, and opens
 * ChoiceScreen so onChoice can set the tab. Tab 0 browses the carried list with PartyScreen's
 * cursor; tab 1 browses the storage slots with selected. B sends a withdraw or deposit request and
 * adjusts the local lists and counts at once. C returns to the parent and resets all static state,
 * including setting tab back to 1.
 */
package app.screen;

import app.catalog.ChoiceScreen;
import app.catalog.MessageScreen;
import core.ColoredText;
import core.Drawable;
import core.GameScreen;
import core.Hero;
import app.io.PacketBuffer;
import shop.ShopCommands;

/**
 * Moves pets between the carried list (tab 0) and four storage slots (tab 1). onChoice picks the
 * tab from a 0 or 1 choice.
 */
public final class StorageScreen extends GameScreen implements Drawable {

    private static final String[] labels = {"\u0425\u0440\u0430\u043D\u0438\u043B\u0438\u0449\u0435", "\u0423\u0434\u0430\u043B\u0438\u0442\u044C"};
    private static StorageScreen instance = new StorageScreen();
    /**
     * ownerId and mode are read from the packet and echoed in every withdraw and deposit request.
     */
    private static int mode;
    private static int ownerId;
    private static Hero[] pets;
    /**
     * Slots are indexed by tier; load does not clear them, onActionC does.
     */
    private static Hero[] storage = new Hero[4];
    private static int petsHeld;
    private static int storedCount;
    private static int selected, tab;

    public static void load(PacketBuffer pb) {
        ownerId = pb.readByte();
        mode = pb.readByte();
        storedCount = pb.readByte();
        int i = 0;
        while (i < storedCount) {
            Hero pet = new Hero(pb);
            int tier = pet.getTier();
            // Records are placed by tier as in PetListScreen.load; a record with an out-of-range
            // tier is read but dropped.
            if (tier >= 0 && tier < storage.length) {
                storage[tier] = pet;
            }
            i++;
        }
        pets = PartyScreen.copyMembers();
        // petsHeld starts at the party count and is then kept up to date locally by onActionB.
        petsHeld = PartyScreen.getCount();
        instance.rememberCurrent();
        instance.activate();
        // The prompt opens over this screen; until onChoice runs, tab keeps its last value, 1
        // after an earlier close and 0 before any.
        ChoiceScreen.show(null, labels, instance);
    }

    public final void update() {
        if (tab == 1) {
            drawPanelBlue(0, 0, screenWidth, screenHeight);
            drawPanelGray(7, 7, 226, 272);
            PartyScreen.drawMembers(12, 14, storage, selected);
            if (storage[selected] != null) {
                drawFooter("\u041F\u0440\u043E\u0441\u043C\u043E\u0442\u0440", "\u0423\u0434\u0430\u043B\u0438\u0442\u044C", "\u041E\u0442\u043C\u0435\u043D\u0430");
            } else {
                drawFooter("", "", "\u041E\u0442\u043C\u0435\u043D\u0430");
            }
        } else {
            if (tab == 0) {
                PartyScreen.drawFrame(pets);
                // Tab 0 indexes the carried list with PartyScreen's cursor, not with selected.
                if (pets[PartyScreen.getSelected()] != null) {
                    drawFooter("\u041F\u0440\u043E\u0441\u043C\u043E\u0442\u0440", "\u0425\u0440\u0430\u043D\u0438\u043B\u0438\u0449\u0435", "\u041E\u0442\u043C\u0435\u043D\u0430");
                } else {
                    drawFooter("", "", "\u041E\u0442\u043C\u0435\u043D\u0430");
                }
            }
        }
    }

    public final void onUpKey() {
        if (getState() == 1)
            return;
        if (tab == 1) {
            selected--;
            if (selected < 0) {
                // The storage cursor wraps within the four slots.
                selected = 3;
            }
        } else if (tab == 0) {
            PartyScreen.moveUp();
        }
    }

    public final void onDownKey() {
        if (getState() == 2)
            return;
        if (tab == 1) {
            selected++;
            if (selected > 3) {
                selected = 0;
            }
        } else if (tab == 0) {
            PartyScreen.moveDown();
        }
    }

    public final void onActionA() {
        if (tab == 1) {
            if (storage[selected] != null) {
                storage[selected].display();
            }
        } else if (tab == 0 && pets[PartyScreen.getSelected()] != null) {
            pets[PartyScreen.getSelected()].display();
        }
    }

    public final void onActionC() {
        restoreParent();
        petsHeld = 0;
        storedCount = 0;
        selected = 0;
        // tab is reset to 1, so the next session shows storage unless the choice picks tab 0.
        tab = 1;
        pets = null;
        for (int i = 0; i < storage.length; i++) {
            storage[i] = null;
        }
    }

    public final void onActionB() {
        if (tab == 1) {
            if (storage[selected] != null) {
                // Withdrawing needs room: petsHeld must be below the carried array's length.
                if (petsHeld < pets.length) {
                    // take the pet out of storage
                    PacketBuffer pb = ShopCommands.beginPacket((byte) 2, 10);
                    pb.writeByte((byte) ownerId);
                    pb.writeByte((byte) mode);
                    pb.writeByte((byte) storage[selected].getTier());
                    ShopCommands.endPacket();
                    // The slot is cleared and the counts adjusted immediately; the pet is not
                    // added to pets here.
                    storage[selected] = null;
                    petsHeld++;
                    storedCount--;
                } else {
                    MessageScreen.enqueue(new ColoredText(0xFFFFFF, "\u041F\u0438\u0442\u043E\u043C\u0435\u0446 \u043F\u043E\u043B\u043E\u043D"));
                }
            }
        } else if (tab == 0 && pets[PartyScreen.getSelected()] != null) {
            // Depositing needs a free storage slot (storedCount < 4). It is refused while exactly
            // one pet is carried, so that pet stays with the owner.
            if (storedCount < storage.length) {
                if (petsHeld != 1) {
                    // put the pet into storage
                    PacketBuffer pb = ShopCommands.beginPacket((byte) 2, 9);
                    pb.writeByte((byte) ownerId);
                    pb.writeByte((byte) mode);
                    pb.writeByte((byte) pets[PartyScreen.getSelected()].getTier());
                    ShopCommands.endPacket();
                    // The carried entry is cleared locally; storage is not filled here.
                    pets[PartyScreen.getSelected()] = null;
                    storedCount++;
                    petsHeld--;
                } else {
                    MessageScreen.enqueue(new ColoredText(0xFFFFFF, "\u0414\u043E\u043B\u0436\u0435\u043D \u043D\u0435\u0441\u0442\u0438 \u043F\u0438\u0442\u043E\u043C\u0435\u0446"));
                }
            } else {
                MessageScreen.enqueue(new ColoredText(0xFFFFFF, "\u041F\u0438\u0442\u043E\u043C\u0435\u0446 \u043F\u043E\u043B\u043E\u043D"));
            }
        }
    }

    public final void onChoice(int choice) {
        // Any other choice value leaves tab unchanged.
        if (choice == 0)
            tab = 0;
        else if (choice == 1)
            tab = 1;
    }

    public final void onPointerPressed(int x, int y) {
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        int index;
        if (y - 12 > 0) {
            // Same 66-pixel rows from y = 12 as PetListScreen; a tap always moves selected, the
            // storage cursor, whichever tab is showing.
            index = (y - 12) / 66;
        } else {
            index = -1;
        }
        if (index >= 0 && index < 4) {
            if (selected == index) {
                GameScreen.setState(6);
            } else {
                selected = index;
            }
        }
        handleTouchRelease(x, y);
    }
}
