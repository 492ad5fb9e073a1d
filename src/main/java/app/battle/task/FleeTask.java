package app.battle.task;

import app.battle.BattleScreen;
import app.battle.CombatantSprite;
import app.io.PacketBuffer;

public final class FleeTask implements Task {

    private final static char[] message = "Убежал".toCharArray();
    private CombatantSprite src;
    private int stage = -1;

    public final void start(PacketBuffer packet) {
        src = BattleScreen.getUnit(packet.readByte());

        if (src != null) {
            stage = 0;
        }
    }

    /**
     * Shows the flee text and removes the unit at once. After 19 more updates, a reload is
     * requested if the unit was the player's own.
     */
    public final boolean update() {
        if (stage == 0) {
            BattleScreen.setTitleLines(src.getTitle().getChars(), null, message);
            BattleScreen.clearUnit(src.getSlot());
            stage++;
        } else if (stage > 0 && stage < 20) {
            stage++;
        } else {
            // src is still set here because reset comes after this check.
            if (src != null && src.getSlot() == BattleScreen.getPlayerSlot()) {
                BattleScreen.markReload();
            }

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
