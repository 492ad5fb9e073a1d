/*
 * Shows a message read from the packet as the top title line and holds it for 19 more updates. The
 * call after that resets the task and returns false.
 */
package app.battle.task;

import app.battle.BattleScreen;
import app.io.PacketBuffer;
import core.ColoredText;

public final class EffectTask implements Task {

    private ColoredText text;
    private int step = -1;

    public final void start(PacketBuffer packet) {
        text = packet.readMessage();
        step = 0;
    }

    public final boolean update() {
        if (step == 0) {
            BattleScreen.setTitleLines(text.getChars(), null, null);
            step++;
            return true;
        }
        if (step > 0 && step < 20) {
            step++;
            return true;
        }
        reset();
        return false;
    }

    public final void reset() {
        step = -1;
        text = null;
    }
}
