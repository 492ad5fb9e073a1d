/*
 * Announces that a unit was defeated. The first update shows the unit's subtitle with the defeat
 * text and clears its slot on the battle screen. The task then holds for 19 more updates before it
 * resets and returns false.
 */
package app.battle.task;

import app.battle.BattleScreen;
import app.battle.CombatantSprite;
import app.io.PacketBuffer;

public final class DefeatTask implements Task {

    private final static char[] actionText = "Потерпел поражение".toCharArray();
    private CombatantSprite src;
    private int stage = -1;

    public final void start(PacketBuffer packet) {
        src = BattleScreen.getUnit(packet.readByte());

        if (src != null) {
            stage = 0;
        }
    }

    public final boolean update() {
        if (stage == 0) {
            BattleScreen.setTitleLines(src.getSubtitle().getChars(), null, actionText);
            BattleScreen.clearUnit(src.getSlot());
            stage++;
        } else if (stage > 0 && stage < 20) {
            stage++;
        } else {
            reset();
            return false;
        }

        return true;
    }

    public final void reset() {
        stage = -1;
        src = null;
    }
}
