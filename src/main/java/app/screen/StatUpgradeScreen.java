/*
 * Pending additions are sent to the server in one request. setPet clears them, takes the starting
 * pool from getSkillLevel(7) and activates the screen. Up and down pick a stat with wrap-around,
 * left moves one point from the pool to the selected stat, and right moves it back. So points plus
 * the sum of addedPoints stays equal to the starting pool until A sends.
 */
package app.screen;

import app.catalog.WaitScreen;
import core.GameScreen;
import core.Hero;
import app.io.PacketBuffer;
import shop.ShopCommands;

import javax.microedition.lcdui.Graphics;

/**
 * Spends points over seven stats. addedPoints holds only the pending additions, which are drawn on
 * top of getSkillLevel(i).
 */
public final class StatUpgradeScreen extends GameScreen {

    private static final StatUpgradeScreen instance = new StatUpgradeScreen();
    /**
     * Indexed by stat 0 to 6; the array is reused across calls and zeroed in setPet and after
     * sending.
     */
    private static int[] addedPoints = new int[7];
    private static int selectedStat;
    private static Hero pet;
    /**
     * Points left in the pool after the pending additions.
     */
    private static int points;

    public static void setPet(Hero hero) {
        pet = hero;
        selectedStat = 0;
        for (int i = 0; i < addedPoints.length; i++) {
            addedPoints[i] = 0;
        }
        // Index 7 holds the pool rather than a drawn stat.
        points = hero.getSkillLevel(7);
        instance.rememberCurrent();
        instance.activate();
    }

    public final void onLeftKey() {
        if (getState() == 3)
            return;
        // The cap applies to stored level plus pending and is 50 + rank * 10; at rank 2 the cap is
        // 70, so a stat at 68 can take two more points.
        if (points > 0 && addedPoints[selectedStat] + pet.getSkillLevel(selectedStat) < 50 + pet.getRank() * 10) {
            points--;
            addedPoints[selectedStat]++;
        }
    }

    public final void onRightKey() {
        if (getState() == 4)
            return;
        // A point returns to the pool only if this stat has a pending one.
        if (addedPoints[selectedStat] > 0) {
            points++;
            addedPoints[selectedStat]--;
        }
    }

    public final void onUpKey() {
        if (getState() == 1)
            return;
        selectedStat--;
        if (selectedStat < 0) {
            selectedStat = 6;
        }
    }

    public final void onDownKey() {
        if (getState() == 2)
            return;
        selectedStat++;
        if (selectedStat > 6) {
            selectedStat = 0;
        }
    }

    public final void onActionA() {
        // Sends only for the party member at its tier and only when some point is pending, since
        // points then differs from the starting pool.
        if (PartyScreen.getMember(pet.getTier()) == pet && points != pet.getSkillLevel(7)) {
            PacketBuffer pb = ShopCommands.beginPacket((byte) 2, 3);
            pb.writeByte((byte) pet.getTier());
            // Request layout: tier byte, count byte 7, then seven ints in stat order.
            pb.writeByte((byte) addedPoints.length);
            for (int i = 0; i < addedPoints.length; i++) {
                pb.writeInt(addedPoints[i]);
            }
            ShopCommands.endPacket();
            // Pending values are zeroed while points keeps its value; the wait screen is shown
            // next.
            for (int i = 0; i < addedPoints.length; i++) {
                addedPoints[i] = 0;
            }
            WaitScreen.begin("\u041E\u0431\u043D\u043E\u0432\u043B. \u0437\u043D\u0430\u0447\u0435\u043D\u0438\u044F");
        }
    }

    public final void onActionC() {
        restoreParent();
        pet = null;
    }

    public final void update() {
        drawPanelBlue(0, 0, screenWidth, screenHeight);
        drawPanelDark(7, 7, 226, 272);
        int y = 13;
        int i = 0;
        while (i < 7) {
            drawBar(11, y, 158);
            drawBadge(i + 13, 20, y + 5);
            // The left number is getPrimaryBonus(i); the boxed number is the stored level plus the
            // pending points.
            drawNumberAligned(127, y + 8, statDigits, pet.getPrimaryBonus(i), Graphics.TOP | Graphics.RIGHT);
            drawPanelWhite(129, y + 5, 32, 20);
            drawNumberAligned(145, y + 8, digitStrip, addedPoints[i] + pet.getSkillLevel(i), Graphics.TOP | Graphics.HCENTER);
            if (i == selectedStat) {
                drawBar(173, y, 56);
                drawPanelWhite(189, y + 5, 25, 20);
                drawNumberAligned(202, y + 8, goldDigits, points, Graphics.TOP | Graphics.HCENTER);
                // States 3 and 4, the same ones that block onLeftKey and onRightKey, shift the
                // left or right arrow by one pixel.
                if (getState() == 3) {
                    drawSpriteCell(178, y + 8, digitStrip, 11, Graphics.TOP | Graphics.LEFT);
                } else {
                    drawSpriteCell(179, y + 8, digitStrip, 11, Graphics.TOP | Graphics.LEFT);
                }
                if (getState() == 4) {
                    drawSpriteCell(216, y + 8, digitStrip, 10, Graphics.TOP | Graphics.LEFT);
                } else {
                    drawSpriteCell(215, y + 8, digitStrip, 10, Graphics.TOP | Graphics.LEFT);
                }
            }
            i++;
            y += 38;
        }
        if (PartyScreen.getMember(pet.getTier()) == pet && points != pet.getSkillLevel(7)) {
            drawFooter("OK", "", "\u041E\u0442\u043C\u0435\u043D\u0430");
        } else {
            drawFooter("", "", "\u041E\u0442\u043C\u0435\u043D\u0430");
        }
    }

    public final void onPointerPressed(int x, int y) {
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        handleTouchRelease(x, y);
    }
}
