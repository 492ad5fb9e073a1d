/*
 * Keeps the party as a static array of heroes and draws each slot as a 66-pixel row with name, HP
 * and MP bars and attack value. load, addMember, removeMember and the updateMember overloads fill
 * and patch the array. One shared instance handles keys, touch and menu results, and all state is
 * static. In browse mode the cursor moves, and in reorder mode the selected hero is swapped along
 * the array until action A sends the order or action C puts everyone back by tier. The operation
 * menu returns through onChoice, and typed text returns through commandAction, with
 * confirmDischarge and awaitingPassword recording which prompt is open.
 */
package app.screen;

import app.catalog.ChoiceScreen;
import app.catalog.TextInputScreen;
import app.catalog.TextListScreen;
import app.catalog.WaitScreen;
import app.io.PacketBuffer;
import core.ColoredText;
import core.Drawable;
import core.GameScreen;
import core.Hero;
import core.MainCanvas;
import core.Slot;
import core.StageHeader;
import shop.ShopCommands;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class PartyScreen extends GameScreen implements Drawable, CommandListener
{
    /**
     * Heading passed to ChoiceScreen for the operation menu.
     */
    private static final ColoredText title;
    private static PartyScreen instance;
    private static int mode; // 0: browse, 1: reorder
    /**
     * Set while the keep/discharge yes-no list is open, so the next onChoice treats option 1 as
     * confirmation instead of a menu entry.
     */
    private static boolean confirmDischarge;
    /**
     * Tells commandAction whether the returned text is an unlock password or a new name.
     */
    private static boolean awaitingPassword;
    /**
     * Index is the on-screen position; after load or a committed reorder every hero sits at the
     * index equal to its tier, but during reordering positions and tiers can differ.
     */
    private static Hero[] slots;
    private static int selected;
    /**
     * Number of occupied slots, kept by load, addMember and removeMember; it sizes the arrays in
     * the reorder packet.
     */
    private static int count;


    /**
     * The first byte is the slot capacity and the second the hero count. Every hero is parsed so
     * the buffer stays in step, but one whose tier is outside the capacity is dropped, and a later
     * hero with the same tier replaces the earlier one without counting twice. Example: capacity 4
     * and tiers 0, 2, 2, 7 give count 2, with slot 2 holding the third hero.
     */
    public static void load(PacketBuffer pb)
{
        slots = new Hero[pb.readByte()];
        int total = pb.readByte();
        count = 0;

        for(int i = 0; i < total; ++i) {
            Hero hero = new Hero(pb);
            int tier = hero.getTier();
            if(tier >= 0 && tier < slots.length) {
                if(slots[tier] == null) {
                    ++count;
                }
                slots[tier] = hero;
            }
        }

    }

    /**
     * Returns to browse mode on the first slot and clears both pending prompts before activating
     * the screen.
     */
    public static void reset()
{
        selected = 0;
        mode = 0;
        confirmDischarge = false;
        awaitingPassword = false;
        instance.rememberCurrent();
        instance.activate();
    }

    public static int getSelected()
{
        return selected;
    }

    public static void setSelected(int index)
{
        selected = index;
    }

    /**
     * Browse mode clamps the cursor at 0. Reorder mode swaps the selected hero with the one above
     * and moves the cursor with it, so the hero itself travels. Example: selected 2 swaps slots 1
     * and 2 and becomes 1; at the top nothing changes.
     */
    public static void moveUp()
{
        if(mode == 0) {
            if(--selected < 0) {
                selected = 0;
            }
        } else if(selected > 0) {
            Hero hero = slots[selected];
            slots[selected] = slots[selected - 1];
            slots[selected - 1] = hero;
            --selected;
        }

    }

    /**
     * Mirror of moveUp, clamped to the last slot in browse mode and swapping downward in reorder
     * mode.
     */
    public static void moveDown()
{
        if(mode == 0) {
            if(++selected >= slots.length) {
                selected = slots.length - 1;
            }
        } else if(selected < slots.length - 1) {
            Hero hero = slots[selected];
            slots[selected] = slots[selected + 1];
            slots[selected + 1] = hero;
            ++selected;
        }

    }

    public final void onUpKey()
{
        // A state value of 1 suppresses the upward move; onDownKey uses 2 for the downward one.
        if(getState() != 1) {
            moveUp();
        }

    }

    public final void onDownKey()
{
        if(getState() != 2) {
            moveDown();
        }

    }

    public final void update()
{
        // Footer labels match what the actions will do: an empty slot offers only cancel, browse
        // offers the menu and view, and reorder offers OK to commit.
        drawFrame(slots);
        if(slots[selected] == null) {
            drawFooter("", " ", "Отмена");
        } else if(mode == 0) {
            drawFooter("Операция", "Просмотр", "Отмена");
        } else {
            drawFooter("OK", "", "Отмена");
        }

    }

    public static void redraw()
{
        drawFrame(slots);
    }

    /**
     * Takes the array as a parameter, so a copy from copyMembers can be drawn with the same layout
     * and the current cursor.
     */
    public static void drawFrame(Hero[] heroes)
{
        drawPanelBlue(0, 0, screenWidth, screenHeight);
        drawPanelGray(7, 7, 226, 272);
        drawMembers(13, 14, heroes, selected);
    }

    public static void drawList(int x, int y)
{
        drawMembers(12, 20, slots, selected);
    }

    /**
     * Rows are 62-pixel panels stepped 66 pixels apart. The selected row panel depends on mode,
     * and a hero with HP 0 or less has its name drawn in a separate colour.
     */
    public static void drawMembers(int x, int y, Hero[] heroes, int selectedIndex)
{
        for(int i = 0; i < heroes.length; ++i) {
            Hero hero = heroes[i];
            if(i == selectedIndex) {
                if(mode == 0) {
                    drawPanelOrange(x, y, 216, 62);
                } else {
                    drawPanelBlue(x, y, 216, 62);
                }
            } else {
                drawPanelDark(x, y, 216, 62);
            }

            if(hero != null) {
                if(hero.isLocked()) {
                    drawImage(lockIcon, x + 26, y + 48, Graphics.TOP | Graphics.LEFT);
                }

                if(hero.getHp() > 0) {
                    drawLabel(hero.name, x + 151, y + 18 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawLabelColored(hero.name, x + 151, y + 18 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 10066329);
                }

                drawNumberAligned(x + 56, y + 34, statDigits, hero.getHp(), Graphics.TOP | Graphics.LEFT);
                drawRect(x + 56, y + 49, 63, 5, 0);
                // Bar width scales HP against getPrimaryBonus(0) over 62 pixels. Example: HP 50 of
                // 100 fills 31 pixels.
                fillRect(x + 57, y + 50, 62 * hero.getHp() / hero.getPrimaryBonus(0), 4, 16711680);
                drawNumberAligned(x + 136, y + 34, statDigits, hero.getMp(), Graphics.TOP | Graphics.LEFT);
                drawRect(x + 136, y + 49, 63, 5, 0);
                fillRect(x + 137, y + 50, 62 * hero.getMp() / hero.getPrimaryBonus(1), 4, 3368703);
                drawPanelWhite(x + 56, y + 8, 32, 20);
                drawNumberAligned(x + 72, y + 12, goldDigits, hero.getAttack(), Graphics.TOP | Graphics.HCENTER);
                // The selected hero bobs between y+30 and y+32 with the canvas blink, and the
                // others rest at y+31.
                if(i == selectedIndex) {
                    if(MainCanvas.isBlinkOn()) {
                        hero.drawAt(x + 30, y + 30);
                    } else {
                        hero.drawAt(x + 30, y + 32);
                    }
                } else {
                    hero.drawAt(x + 30, y + 31);
                }
            }

            y += 66;
        }

    }

    /**
     * Puts the hero at the index equal to its tier, replacing any occupant. count rises only when
     * that slot was empty, and an out-of-range tier is ignored.
     */
    public static void addMember(Hero hero)
{
        int tier = hero.getTier();
        if(tier < 0 || tier >= slots.length) {
            return;
        }

        if(slots[hero.getTier()] == null) {
            ++count;
        }

        slots[hero.getTier()] = hero;
    }

    /**
     * count drops only when the slot was occupied, so removing an empty slot leaves it unchanged.
     */
    public static void removeMember(int index)
{
        if(slots[index] != null) {
            --count;
        }

        slots[index] = null;
    }

    /**
     * Both updateMember overloads address a slot position, not a tier. For an empty slot they do
     * nothing, and the packet overload then reads nothing from pb.
     */
    public static void updateMember(int index, Slot slot)
{
        Hero hero = slots[index];
        if(hero != null) {
            hero.setItem(slot.getPosition(), slot);
        }

    }

    public static void updateMember(int index, PacketBuffer pb)
{
        Hero hero = slots[index];
        if(hero != null) {
            hero.readUpdate(pb);
        }

    }

    public static void updateMemberInfo(int index, StageHeader info)
{
        Hero hero = slots[index];
        if(hero != null) {
            hero.setSkill(info.slot, info);
        }

    }

    /**
     * This converts a y coordinate to a row of 66 pixels and returns -1 above top, past row 3 or
     * past the last slot.
     * For example, top 12 and y 150 give 138/66 = 2.
     */
    public static int slotAt(int top, int y)
{
        if(y - top >= 0) {
            int row;
            if((row = (y - top) / 66) < 4 && row < slots.length) {
                return row;
            }
        }

        return -1;
    }

    public final void onPointerPressed(int x, int y)
{
        this.handleTouchPress(x, y);
    }

    /**
     * Uses the same 66-pixel row arithmetic as slotAt with top 12, except y exactly 12 gives -1
     * here. In browse mode, tapping the selected row sets state 6 and any other row only moves the
     * cursor. In reorder mode the tap swaps the selected hero straight to the tapped row. Example:
     * selected 0 and y 150 give row 2, so slots 0 and 2 swap and selected becomes 2.
     */
    public final void onPointerReleased(int x, int y)
{
        int row;
        if(y - 12 > 0) {
            row = (y - 12) / 66;
        } else {
            row = -1;
        }

        if(row >= 0 && row < 4 && row < slots.length) {
            if(mode == 0) {
                if(selected == row) {
                    GameScreen.setState(6);
                } else {
                    selected = row;
                }
            } else {
                Hero hero = slots[selected];
                slots[selected] = slots[row];
                slots[row] = hero;
                selected = row;
            }
        }

        this.handleTouchRelease(x, y);
    }

    public static Hero getMember(int index)
{
        return slots[index];
    }

    /**
     * Returns the first hero in slot order whose getHp is above 0, or null when none
     * qualifies.
     */
    public static Hero findAlive()
{
        for(int i = 0; i < slots.length; ++i) {
            if(slots[i] != null && slots[i].getHp() > 0) {
                return slots[i];
            }
        }

        return null;
    }

    public static Hero getCurrent()
{
        return slots[selected];
    }

    public static int getCount()
{
        return count;
    }

    /**
     * New array holding the same Hero objects, so rearranging it leaves slots alone while changes
     * to a hero are shared.
     */
    public static Hero[] copyMembers()
{
        Hero[] copy = new Hero[slots.length];

        for(int i = 0; i < copy.length; ++i) {
            copy[i] = slots[i];
        }

        return copy;
    }

    /**
     * While browsing, this opens the operation menu, and the fourth entry depends on isLocked. In
     * reorder mode it commits the new order.
     */
    public final void onActionA()
{
        // Also returns in reorder mode, so A on an empty slot neither commits nor leaves
        // reordering.
        if(slots[selected] == null) {
            return;
        }

        if(mode == 0) {
            if(slots[selected].isLocked()) {
                ChoiceScreen.show(title, new String[]{"Выбрать страну", "Изм. имя", "Забросить питомца", "Разблок.", "Отмена"}, this);
            } else {
                ChoiceScreen.show(title, new String[]{"Выбрать страну", "Изм. имя", "Забросить питомца", "Блокировка", "Отмена"}, this);
            }
        } else {
            mode = 0;
            boolean moved = false;

            // A hero is out of place when its position differs from the tier it still carries from
            // before reordering.
            for(int i = 0; i < slots.length; ++i) {
                if(slots[i] != null && slots[i].getTier() != i) {
                    moved = true;
                }
            }

            // Send the new order as pairs of old tier and new position
            if(moved) {
                // Entries follow slot order. After the loop each hero's tier equals its position
                // again. Example: tiers 0 and 1 swapped give oldTiers {1, 0} and newTiers {0, 1}.
                byte[] oldTiers = new byte[count];
                byte[] newTiers = new byte[count];

                int index = 0;

                for(int i = 0; i < slots.length; ++i) {
                    if(slots[i] != null) {
                        oldTiers[index] = (byte)slots[i].getTier();
                        newTiers[index] = (byte)i;
                        slots[i].setTier(i);
                        ++index;
                    }
                }

                PacketBuffer packet = ShopCommands.beginPacket((byte) 2, 4);
                packet.writeByte((byte)oldTiers.length);
                packet.writeBytes(oldTiers);
                packet.writeBytes(newTiers);
                ShopCommands.endPacket();
            }
        }

        confirmDischarge = false;
    }

    /**
     * Browse mode leaves the screen. Reorder mode abandons the new order, which is possible
     * because tiers are changed only on commit.
     */
    public final void onActionC()
{
        if(mode == 0) {
            this.restoreParent();
        } else {
            mode = 0;
            boolean moved = false;

            int i;
            for(i = 0; i < slots.length; ++i) {
                if(slots[i] != null && slots[i].getTier() != i) {
                    moved = true;
                }
            }

            // Cancelled reordering: put every member back at its tier
            if(moved) {
                // Heroes are copied out first, because writing them back by tier in place could
                // overwrite entries not yet moved.
                Hero[] copy = new Hero[slots.length];

                for(i = 0; i < slots.length; ++i) {
                    copy[i] = slots[i];
                    slots[i] = null;
                }

                for(i = 0; i < copy.length; ++i) {
                    if(copy[i] != null) {
                        slots[copy[i].getTier()] = copy[i];
                    }
                }
            }
        }

        confirmDischarge = false;
    }

    public final void onActionB()
{
        // Hero details open only in browse mode on an occupied slot.
        if(mode == 0 && slots[selected] != null) {
            slots[selected].display();
        }

    }

    public final void onChoice(int option)
{
        // Option 1 in the confirmation list is the second entry, so it sends the discharge request
        // for the selected slot.
        if(confirmDischarge) {
            confirmDischarge = false;
            if(option == 1) {
                PacketBuffer packet = ShopCommands.beginPacket((byte) 2, 15);
                packet.writeByte((byte) selected);
                ShopCommands.endPacket();
            }
        } else if(option == 0) {
            // Option 0 switches to reorder mode, and the keys and taps then swap heroes.
            mode = 1;
        } else if(option == 1) {
            // A rename after an unlock in the same visit is a name, not a password.
            awaitingPassword = false;
            TextInputScreen.open("Мастер имени", 5, this);
        } else if(option == 2) {
            confirmDischarge = true;
            TextListScreen.show((new StringBuffer()).append("Хотите оставить:").append(slots[selected].name.getText()).toString(), new String[]{"Нет", "Да"}, this);
        } else if(option == 3) {
            if(slots[selected].isLocked()) {
                TextInputScreen.open("Пароль разблок.", 16, this);
                awaitingPassword = true;
            } else {
                WaitScreen.begin("Подождите");
                ShopCommands.sendPetLock(selected, 1, null);
            }
        }

    }

    public final void commandAction(Command command, Displayable displayable)
{
        // Text input is either the unlock password or a new name
        if(awaitingPassword) {
            String text = TextInputScreen.getText();
            WaitScreen.begin("Подождите");
            ShopCommands.sendPetLock(selected, 0, text);
        } else if(slots[selected] != null) {
            String text = TextInputScreen.getText();
            slots[selected].name.setText(text);
            PacketBuffer packet = ShopCommands.beginPacket((byte) 2, 2);
            packet.writeByte((byte) selected);
            packet.writeUtf16(text);
            ShopCommands.endPacket();
        }

    }

    static {
        // Builds the menu heading and the one shared instance that reset activates.
        title = new ColoredText(16750848, "Операция");
        instance = new PartyScreen();
        mode = 0;
        confirmDischarge = false;
        awaitingPassword = false;
        selected = 0;
    }
}
