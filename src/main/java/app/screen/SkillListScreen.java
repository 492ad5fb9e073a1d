/*
 * The list cursor, the pet and the detail flag live in static fields, so the static helpers
 * drawSkillList, movePrev, moveNext, currentSkill and setSelected share that state with the screen
 * instance. setPet resets the cursor and the detail flag and activates the screen. Both views draw
 * a lower panel with four numbers of the selected entry. A confirmed prompt sends a request and
 * clears the slot locally.
 */
package app.screen;

import app.catalog.TextListScreen;
import core.Drawable;
import core.GameScreen;
import core.Hero;
import core.StageHeader;
import app.io.PacketBuffer;
import shop.ShopCommands;

import javax.microedition.lcdui.Graphics;

/**
 * Lists a pet's entries from getItem. A offers a two-choice prompt whose answer arrives in
 * onChoice. B switches to a detail view of the selected entry.
 */
public final class SkillListScreen extends GameScreen implements Drawable {

    private static SkillListScreen instance = new SkillListScreen();
    /**
     * Prompt labels; onChoice acts only on index 1, the second one.
     */
    private static String[] labels = {"\u041D\u0435\u0442", "\u0414\u0430"};
    private static int index = 0;
    private static Hero pet;
    /**
     * When true, update draws the selected entry's description instead of the list, and C only
     * clears this flag instead of closing.
     */
    private static boolean showingDetails;

    public static void setPet(Hero hero) {
        showingDetails = false;
        index = 0;
        pet = hero;
        instance.rememberCurrent();
        instance.activate();
    }

    public final void onLeftKey() {}

    public final void onRightKey() {}

    public final void onUpKey() {
        if (getState() == 1)
            return;
        // Up and down go through movePrev and moveNext, which wrap around, unlike the clamping
        // cursors of the pet list.
        movePrev();
    }

    public final void onDownKey() {
        if (getState() == 2)
            return;
        moveNext();
    }

    public final void onActionA() {
        // The prompt is offered only when the pet is the party member at its tier; this screen is
        // passed as the listener that later receives onChoice.
        if (pet.getSkill(index) != null && PartyScreen.getMember(pet.getTier()) == pet) {
            TextListScreen.show("\u0417\u0430\u0431\u044B\u0442\u044C, \u0447\u0442\u043E > " + pet.getSkill(index).name.getText(), labels, this);
        }
    }

    public final void onActionC() {
        if (showingDetails) {
            showingDetails = false;
        } else {
            restoreParent();
            pet = null;
        }
    }

    public final void onActionB() {
        if (pet.getSkill(index) != null) {
            showingDetails = true;
        }
    }

    public final void onChoice(int choice) {
        // Both the second choice and a non-null entry are required; the request carries tier and
        // index, and the slot is set to null right away rather than on a reply.
        if (choice == 1 && pet.getSkill(index) != null) {
            PacketBuffer pb = ShopCommands.beginPacket((byte) 2, 14);
            pb.writeByte((byte) pet.getTier());
            pb.writeByte((byte) index);
            ShopCommands.endPacket();
            pet.setSkill(index, null);
        }
    }

    public final void update() {
        drawPanelBlue(0, 0, screenWidth, screenHeight);
        drawPanelGray(7, 7, 226, 272);
        // The detail view still falls through to the lower panel below, so the four numbers stay
        // visible.
        if (showingDetails) {
            drawPanelDark(15, 15, 210, 165);
            if (pet.getSkill(index) != null) {
                pet.getSkill(index).description.drawWrapped(20, 20, 0, 155);
            }
            drawFooter("", "", "\u041E\u0442\u043C\u0435\u043D\u0430");
        } else {
            drawSkillList(16, 28, pet);
            if (pet.getSkill(index) != null) {
                if (PartyScreen.getMember(pet.getTier()) == pet) {
                    drawFooter("\u0417\u0430\u0431\u044B\u0442\u044C", "\u041F\u0440\u043E\u0441\u043C\u043E\u0442\u0440", "\u041E\u0442\u043C\u0435\u043D\u0430");
                } else {
                    drawFooter("", "\u041F\u0440\u043E\u0441\u043C\u043E\u0442\u0440", "\u041E\u0442\u043C\u0435\u043D\u0430");
                }
            } else {
                drawFooter("", "", "\u041E\u0442\u043C\u0435\u043D\u0430");
            }
        }
        // The lower panel is drawn in both views; its numbers appear only for a non-null entry.
        drawPanelBlue(15, 189, 210, 80);
        if (pet.getSkill(index) != null) {
            drawShadowedText("\u0421\u0438\u043B\u0430", 42, 216 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
            drawPanelWhite(68, 206, 48, 20);
            drawNumberAligned(92, 211, smallDigits, pet.getSkill(index).power, Graphics.TOP | Graphics.HCENTER);
            drawShadowedText("\u0423\u0434\u0430\u0440\u0438\u0442\u044C", 42, 246 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
            drawPanelWhite(68, 236, 48, 20);
            drawNumberAligned(92, 241, smallDigits, pet.getSkill(index).height, Graphics.TOP | Graphics.HCENTER);
            drawShadowedText("\u0424\u0438\u0437\u0438\u0447.", 140, 216 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
            drawPanelWhite(166, 206, 48, 20);
            drawNumberAligned(190, 211, smallDigits, pet.getSkill(index).mpCost, Graphics.TOP | Graphics.HCENTER);
            drawShadowedText("\u0423\u043C\u043D\u044B\u0439", 140, 246 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
            drawPanelWhite(166, 236, 48, 20);
            drawNumberAligned(190, 241, smallDigits, pet.getSkill(index).lives, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void onPointerPressed(int x, int y) {
        handleTouchPress(x, y);
    }

    /**
     * indexAt is given (20, 28), the top of the rows drawSkillList draws here, 36 pixels apart. A
     * second tap on the same row sets state 6.
     */
    public final void onPointerReleased(int x, int y) {
        int hit;
        if ((hit = indexAt(20, 28, x, y)) >= 0) {
            if (index == hit) {
                GameScreen.setState(6);
            } else {
                index = hit;
            }
        }
        handleTouchRelease(x, y);
    }

    /**
     * This also replaces the static pet with hero, so later cursor moves and currentSkill act on
     * hero.
     * Rows are 36 pixels apart, starting at y.
     */
    public static void drawSkillList(int x, int y, Hero hero) {
        pet = hero;
        int i = 0;
        while (i < hero.getSkillCount()) {
            // Each row is 30 pixels tall, leaving a 6-pixel gap to the next row.
            drawBar(16, y, 40);
            drawPanelWhite(60, y, 130, 30);
            drawPanelDark(194, y, 30, 30);
            // The highlight uses the shared index, so it marks the cursor row for whichever pet is
            // drawn.
            if (i == index) {
                drawPanelOrange(62, y + 2, 126, 26);
            }
            if (hero.getSkill(i) != null) {
                drawBadge(hero.getSkill(i).icon, 26, y + 5);
                // greyed out when the requirement is above the pet's value
                if (hero.getMp() >= hero.getSkill(i).mpCost) {
                    drawPlainLabel(hero.getSkill(i).name, 66, y + 15 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0);
                } else {
                    drawPlainLabel(hero.getSkill(i).name, 66, y + 15 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 11184810);
                }
                drawBadge(hero.getSkill(i).startX + 9, 200, y + 5);
            }
            i++;
            y += 36;
        }
    }

    public static void movePrev() {
        index--;
        if (index < 0) {
            // Wraps to the last entry; for example, with getSkillCount() = 4, moving up from 0
            // gives 3.
            index = pet.getSkillCount() - 1;
        }
    }

    public static void moveNext() {
        index++;
        if (index >= pet.getSkillCount()) {
            index = 0;
        }
    }

    public static StageHeader currentSkill() {
        // Reads the pet most recently set by setPet or drawSkillList, at the shared cursor.
        return pet.getSkill(index);
    }

    public static void setSelected(int v) {
        index = v;
    }

    // Maps a touch point to one of the four rows below (x, y), 36 pixels apart as drawSkillList
    // draws them, or -1.
    public static int indexAt(int x, int y, int px, int py) {
        int row;
        // The hit area spans 200 pixels from x. For example, py = 110 with y = 28 gives 82 / 36 =
        // 2.
        if (py - y >= 0 && px >= x && px <= x + 200 && (row = (py - y) / 36) < 4) {
            return row;
        } else {
            return -1;
        }
    }
}
