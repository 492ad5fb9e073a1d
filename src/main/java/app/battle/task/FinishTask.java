/*
 * Requests a battle reload on the first update after start, then always returns false, so it never
 * holds a frame; reset has nothing to clear.
 */
package app.battle.task;

import app.battle.BattleScreen;
import app.io.PacketBuffer;

public final class FinishTask implements Task {

    private int stage = -1;

    public final void start(PacketBuffer packet) {
        stage = 0;
    }

    public final boolean update() {
        if (stage == 0) {
            BattleScreen.markReload();
        }

        stage = -1;
        return false;
    }

    public final void reset() {
    }
}
