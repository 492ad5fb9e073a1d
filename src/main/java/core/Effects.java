/*
 * Batches the player's movement steps into path packets of up to four steps, and handles using
 * exits and map objects. Steps collect in two fixed four-slot arrays: queueStep sends them when
 * the fourth arrives, and flushSteps sends a partial batch. Exit and object actions flush first,
 * so the server gets pending movement before the action.
 */
package core;

import app.catalog.WaitScreen;
import app.menu.GameScreen;
import app.menu.PagedListScreen;

import app.io.PacketBuffer;

import battle.BattleCommands;

public final class Effects {

    private static int[] pendingX = new int[4];
    private static int[] pendingY = new int[4];
    private static int pendingCount = 0;

    public static void queueStep(final int col, final int row) {
        pendingX[pendingCount] = col;
        pendingY[pendingCount] = row;

        // For example, the fourth call sends steps 0-3 and resets the count, so the arrays never
        // overflow.
        if (++pendingCount == 4) {
            BattleCommands.sendPath(MapView.getMapId(), pendingCount, pendingX, pendingY);
            pendingCount = 0;
        }
    }

    public static void flushSteps() {
        if (pendingCount <= 0) {
            return;
        }

        BattleCommands.sendPath(MapView.getMapId(), pendingCount, pendingX, pendingY);
        pendingCount = 0;
    }

    public static void useExit(final int col, final int row) {
        flushSteps();

        final PacketBuffer packet = BattleCommands.beginPacket((byte) 0, 3);
        packet.writeByte((byte) col);
        packet.writeByte((byte) row);
        BattleCommands.endPacket();

        // With no known region the client waits for the server; otherwise it opens the target map
        // at once, using region entries 4-7.
        final int[] region = MapView.findRegion(col, row);
        if (region == null) {
            WaitScreen.begin("Подождите...");
            return;
        }
        GameScreen.openMap(MapView.findRegionTarget(col, row), region[4], region[5],
                region[6], region[7]);
    }

    public static void handleObject(final LabelItem entry) {
        if (entry.getKind() == 3) {
            return;
        }

        flushSteps();

        // With no child screen the choice goes to the server as choice 0 and a wait screen is
        // shown; otherwise the child screen is activated locally.
        final PagedListScreen screen = entry.getActiveChild();
        if (screen == null) {
            BattleCommands.sendObjectChoice(entry.getObjectId(), 0);
            WaitScreen.begin("Подождите...");

            return;
        }

        screen.onActivate();
    }
}
