/*
 * Holds one hero's stats, attribute arrays, four item slots and four skill slots, decoded from a
 * server packet in a fixed field order. readUpdate later overwrites one group of fields at a time,
 * chosen by a leading code byte. display opens a choice menu with this hero as handler, and
 * onChoice hands the hero, or two of its arrays, to the screen for the picked entry. drawAt draws
 * the portrait that the constructor loaded from resource file 2.
 */
package core;

import app.catalog.ChoiceScreen;
import app.io.PacketBuffer;
import app.screen.ItemSlotScreen;
import app.screen.PropertyScreen;
import app.screen.SkillListScreen;
import app.screen.StatPairScreen;
import app.screen.StatUpgradeScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stats and menu for one hero, read from a server packet; the menu choice handler is onChoice.
 */
public final class Hero implements Drawable {
    /**
     * Menu labels; their order must match the cases in onChoice.
     */
    private static final String[] TITLE = {"\u0413\u043e\u0441\u0443\u0434\u0430\u0440\u0441\u0442\u0432\u043e",
            "\u0421\u043f\u043e\u0441\u043e\u0431\u043d.", "\u041d\u0430\u0432\u044b\u043a\u0438",
            "\u041f\u0440\u0435\u0434\u043c\u0435\u0442\u044b",
            "\u0421\u043e\u043f\u0440\u043e\u0442\u0438\u0432\u043b.", "\u041e\u0442\u043c\u0435\u043d\u0430"};
    /**
     * Also used as the menu title in display.
     */
    public final ColoredText name;
    public final ColoredText property;
    public final ColoredText symbol;
    private int tier;
    private int portraitIndex;
    private Image portrait;
    private int attackPower;
    private int defenseValue;
    private int magicStat;
    private int speedStat;
    private int rank;
    private int mp;
    private int hp;
    private int lockState;
    /**
     * The array lengths fix how many shorts are read: 7 + 9 + 9 + 8 = 33 in the constructor, so
     * changing a length changes the expected packet layout.
     */
    private int[] baseAttribs = new int[7];
    private int[] extraAttribs = new int[9];
    private int[] growthAttribs = new int[9];
    private int[] elementAttribs = new int[8];
    /**
     * Indexed by slot position 0 to 3; an empty slot is null.
     */
    private Slot[] items = new Slot[4];
    private StageHeader[] skills = new StageHeader[4];

    /**
     * Shows the menu titled with the hero's name and passes this hero as the handler.
     */
    public final void display() {
        ChoiceScreen.show(this.name, TITLE, this);
    }

    /**
     * Field order is the wire format: byte tier, three messages, two shorts, three ints, byte
     * rank, 33 attribute shorts, hp and mp shorts, the item list, the skill list and finally a
     * lock byte.
     */
    public Hero(PacketBuffer buffer) {
        this.tier = buffer.readByte();
        this.name = buffer.readMessage();
        this.property = buffer.readMessage();
        this.symbol = buffer.readMessage();
        this.portraitIndex = buffer.readShort();
        // Read as a short here but as an int in readUpdate case 0; the same holds for hp and mp.
        this.attackPower = buffer.readShort();
        this.magicStat = buffer.readInt();
        this.defenseValue = buffer.readInt();
        this.speedStat = buffer.readInt();
        this.rank = buffer.readByte();

        int index;
        for(index = 0; index < this.baseAttribs.length; ++index) {
            this.baseAttribs[index] = buffer.readShort();
        }

        for(index = 0; index < this.extraAttribs.length; ++index) {
            this.extraAttribs[index] = buffer.readShort();
        }

        for(index = 0; index < this.growthAttribs.length; ++index) {
            this.growthAttribs[index] = buffer.readShort();
        }

        for(index = 0; index < this.elementAttribs.length; ++index) {
            this.elementAttribs[index] = buffer.readShort();
        }

        this.hp = buffer.readShort();
        this.mp = buffer.readShort();
        // Items arrive in any order; each lands in the slot named by its own getPosition() value.
        // Values outside 0 to 3 are dropped, a repeated slot keeps the last one read, and unsent
        // slots stay null.
        byte itemCount = buffer.readByte();

        for(int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
            // Each Slot consumes its own bytes even when its position is out of range, which keeps
            // the fields after it aligned.
            Slot item = new Slot(buffer);
            int slotIndex = item.getPosition();
            if (slotIndex >= 0 && slotIndex < this.items.length) {
                this.items[slotIndex] = item;
            }
        }

        // Skills are placed by their slot field under the same rules: only 0 to 3 kept, last wins,
        // gaps stay null.
        byte skillCount = buffer.readByte();

        for(int skillIndex = 0; skillIndex < skillCount; ++skillIndex) {
            StageHeader skill = new StageHeader(buffer);
            if (skill.slot >= 0 && skill.slot < this.skills.length) {
                this.skills[skill.slot] = skill;
            }
        }

        // Loading the portrait does not touch the buffer, so the lock byte is still the next value
        // read.
        this.portrait = ResourceLoader.loadImage(2, this.portraitIndex);
        this.lockState = buffer.readByte();
    }

    public final int getTier() {
        return this.tier;
    }

    public final void setTier(int tier) {
        this.tier = tier;
    }

    public final int getAttack() {
        return this.attackPower;
    }

    public final int getDefense() {
        return this.defenseValue;
    }

    public final int getSpeed() {
        return this.speedStat;
    }

    /**
     * Current HP; the maximum is getPrimaryBonus(0).
     */
    public final int getHp() {
        return this.hp;
    }

    /**
     * Current MP; the maximum is getPrimaryBonus(1).
     */
    public final int getMp() {
        return this.mp;
    }

    public final int getRank() {
        return this.rank;
    }

    public final int getMana() {
        return this.magicStat;
    }

    /**
     * Returns an elementAttribs entry; valid indices are 0 to 7.
     */
    public final int getSkillLevel(int index) {
        return this.elementAttribs[index];
    }

    /**
     * Returns a baseAttribs entry; valid indices are 0 to 6.
     */
    public final int getPrimaryBonus(int index) {
        return this.baseAttribs[index];
    }

    public final Slot getItem(int index) {
        return this.items[index];
    }

    public final void setItem(int index, Slot item) {
        this.items[index] = item;
    }

    /**
     * Always 4, the number of slots, whether or not they are filled.
     */
    public final int getItemCount() {
        return this.items.length;
    }

    public final StageHeader getSkill(int index) {
        return this.skills[index];
    }

    public final void setSkill(int index, StageHeader skill) {
        this.skills[index] = skill;
    }

    public final int getSkillCount() {
        return this.skills.length;
    }

    public final void drawAt(int x, int y) {
        GameGraphics.drawImage(this.portrait, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Only the exact value 1 counts as locked.
     */
    public final boolean isLocked() {
        return this.lockState == 1;
    }

    public final void setLocked(int lockState) {
        this.lockState = lockState;
    }

    // The first byte selects which group of values follows in the packet.
    public final void readUpdate(PacketBuffer buffer) {
        // Here hp and mp are read as ints, unlike the shorts in the constructor.
        switch (buffer.readByte()) {
            // Case 3 reads 25 shorts for the base, extra and growth arrays but leaves
            // elementAttribs alone; only case 6 refreshes that array.
            case 0:
                this.attackPower = buffer.readInt();
                break;
            case 1:
                this.defenseValue = buffer.readInt();
                break;
            case 2:
                this.speedStat = buffer.readInt();
                break;
            case 3:
                int index;
                for(index = 0; index < this.baseAttribs.length; ++index) {
                    this.baseAttribs[index] = buffer.readShort();
                }

                for(index = 0; index < this.extraAttribs.length; ++index) {
                    this.extraAttribs[index] = buffer.readShort();
                }

                for(index = 0; index < this.growthAttribs.length; ++index) {
                    this.growthAttribs[index] = buffer.readShort();
                }

                // Returning here has the same effect as break, because nothing follows the switch.
                return;
            case 4:
                this.hp = buffer.readInt();
                break;
            case 5:
                this.mp = buffer.readInt();
                break;
            case 6:
                for(int elementIndex = 0; elementIndex < this.elementAttribs.length; ++elementIndex) {
                    this.elementAttribs[elementIndex] = buffer.readShort();
                }
                break;
            // An unknown code reads nothing more, so any bytes that follow stay unread in the
            // buffer.
            default:
                break;
        }

    }

    public final void onChoice(int choice) {
        // Choices 0 to 4 match the first five labels; choice 5, the last label, and any other
        // value do nothing here.
        switch (choice) {
            case 0:
                PropertyScreen.setCharacter(this);
                break;
            case 1:
                StatUpgradeScreen.setPet(this);
                break;
            case 2:
                SkillListScreen.setPet(this);
                break;
            case 3:
                ItemSlotScreen.setItems(this);
                break;
            case 4:
                // Passes the two 9-entry arrays, extraAttribs and growthAttribs, rather than the
                // hero.
                StatPairScreen.setValues(this.extraAttribs, this.growthAttribs);
        }

    }
}
