/*
 * Shows two columns of values side by side, one pair per row, with no cursor or selection.
 * setValues stores both arrays and activates the screen over the current one, and C returns to the
 * parent and drops both arrays. The up and down handlers only check the state and change nothing.
 */
package app.screen;

import core.GameScreen;

import javax.microedition.lcdui.Graphics;

public final class StatPairScreen extends GameScreen {

    private static StatPairScreen instance = new StatPairScreen();
    private static int[] leftValues;
    private static int[] rightValues;

    public static void setValues(int[] left, int[] right) {
        leftValues = left;
        rightValues = right;
        instance.rememberCurrent();
        instance.activate();
    }

    public final void onUpKey() {
        if (getState() == 1)
            return;
    }

    public final void onDownKey() {
        if (getState() == 2)
            return;
    }

    public final void onActionC() {
        restoreParent();
        leftValues = null;
        rightValues = null;
    }

    public final void update() {
        int index = 0;
        drawPanelBlue(0, 0, screenWidth, screenHeight);
        drawPanelDark(7, 7, 226, 272);
        int y = 13;
        // y runs 13, 42 and so on up to 245, so nine rows are drawn and indices 0 to 8 of both
        // arrays are read; each array needs at least nine entries.
        while (y < 266) {
            drawPanelBlue(12, y, 105, 28);
            drawPanelWhite(66, y + 4, 45, 20);
            // Badges 11 and 12 mark the left and right columns, and the row index is drawn as a
            // second badge after each.
            drawBadge(11, 17, y + 4);
            drawBadge(index, 36, y + 4);
            // Each stored value is shown minus 100, so a stored 130 is drawn as 30.
            drawNumberAligned(88, y + 7, digitStrip, leftValues[index] - 100, Graphics.TOP | Graphics.HCENTER);
            drawPanelBlue(123, y, 105, 28);
            drawPanelWhite(177, y + 4, 45, 20);
            drawBadge(12, 131, y + 4);
            drawBadge(index, 150, y + 4);
            drawNumberAligned(199, y + 7, digitStrip, rightValues[index] - 100, Graphics.TOP | Graphics.HCENTER);
            index++;
            y += 29;
        }
        drawFooter("", "", "\u041E\u0442\u043C\u0435\u043D\u0430");
    }

    public final void onPointerPressed(int x, int y) {
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        handleTouchRelease(x, y);
    }
}
