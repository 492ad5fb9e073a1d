/*
 * Lists a batch of pets received in a packet, reusing PartyScreen's member drawing with a cursor
 * held in static fields. load must run first: it builds and fills the array and activates the
 * screen over the current one. B displays the pet under the cursor, C returns to the parent and
 * drops the array, and A does nothing.
 */
package app.screen;

import core.GameScreen;
import core.Hero;
import app.io.PacketBuffer;

public final class PetListScreen extends GameScreen {

    private static PetListScreen instance = new PetListScreen();
    private static Hero[] pets;
    private static int index = 0;
    private static int count;

    public static void load(PacketBuffer pb) {
        // The first byte sizes the array and the second gives how many records follow; each record
        // is placed at the index equal to its tier.
        pets = new Hero[pb.readByte()];
        count = pb.readByte();
        int i = 0;
        while (i < count) {
            Hero pet = new Hero(pb);
            int tier = pet.getTier();
            // A record whose tier falls outside the array is still read, so the buffer position
            // stays in step, but it is not stored; unfilled indices stay null.
            if (tier >= 0 && tier < pets.length) {
                pets[tier] = pet;
            }
            i++;
        }
        index = 0;
        instance.rememberCurrent();
        instance.activate();
    }

    public final void onUpKey() {
        if (getState() == 1)
            return;
        index--;
        if (index < 0) {
            index = 0;
        }
    }

    public final void onDownKey() {
        if (getState() == 2)
            return;
        index++;
        // The cursor clamps at the last index instead of wrapping.
        if (index >= pets.length) {
            index = pets.length - 1;
        }
    }

    public final void update() {
        drawPanelBlue(0, 0, screenWidth, screenHeight);
        drawPanelGray(7, 7, 226, 272);
        PartyScreen.drawMembers(12, 14, pets, index);
        if (pets[index] != null) {
            drawFooter("", "\u041F\u0440\u043E\u0441\u043C\u043E\u0442\u0440", "\u041E\u0442\u043C\u0435\u043D\u0430");
        } else {
            drawFooter("", " ", "\u041E\u0442\u043C\u0435\u043D\u0430");
        }
    }

    public final void onActionA() {}

    public final void onActionC() {
        restoreParent();
        pets = null;
    }

    public final void onActionB() {
        if (pets[index] != null) {
            pets[index].display();
        }
    }

    public final void onPointerPressed(int x, int y) {
        handleTouchPress(x, y);
    }

    /**
     * Rows are 66 pixels tall from y = 12. Only rows 0..3 respond to touch, even when pets is
     * longer, and only those that hold a slot.
     */
    public final void onPointerReleased(int x, int y) {
        int row;
        // A tap at y = 12 or above it yields -1; for example, y = 150 gives 138 / 66 = 2.
        if (y - 12 > 0) {
            row = (y - 12) / 66;
        } else {
            row = -1;
        }
        if (row >= 0 && row < 4 && row < pets.length) {
            if (index == row) {
                GameScreen.setState(6);
            } else {
                index = row;
            }
        }
        handleTouchRelease(x, y);
    }
}
