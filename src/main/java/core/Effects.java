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

    public static void queueEffect(final int mapId, final int nodeId) {
        pendingX[pendingCount] = mapId;
        pendingY[pendingCount] = nodeId;

        if (++pendingCount == 4) {
            BattleCommands.sendPath(MapView.getMapId(), pendingCount, pendingX, pendingY);
            pendingCount = 0;
        }
    }

    public static void flushEffects() {
        if (pendingCount <= 0) {
            return;
        }

        BattleCommands.sendPath(MapView.getMapId(), pendingCount, pendingX, pendingY);
        pendingCount = 0;
    }

    public static void sendEffect(final int classId, final int enemyId) {
        flushEffects();

        final PacketBuffer packet4;
        final int param2 = enemyId;
        (packet4 = BattleCommands.beginPacket((byte) 0, 3)).writeByte((byte) classId);
        packet4.writeByte((byte) param2);
        BattleCommands.endPacket();

        int[] xs;
        if ((xs = MapView.findRegion(classId, enemyId)) == null) {
            WaitScreen.begin("Подождите...");
            return;
        }
        GameScreen.openMap(MapView.findRegionTarget(classId, enemyId), xs[4], xs[5],
                xs[6], xs[7]);
    }

    public static void handleObject(final LabelItem entry) {
        if (entry.getKind() == 3) {
            return;
        }

        flushEffects();

        final PagedListScreen screen;
        if ((screen = entry.getActiveChild()) == null) {
            BattleCommands.sendObjectChoice(entry.getSlot(), 0);
            WaitScreen.begin("Подождите...");

            return;
        }

        screen.onActivate();
    }
}
