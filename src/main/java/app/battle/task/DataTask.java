package app.battle.task;

import app.battle.BattleScreen;
import app.battle.CombatantSprite;
import app.io.PacketBuffer;

public final class DataTask implements Task {

    private CombatantSprite target;
    private byte[] statusIcons = new byte[6];
    private int stage = -1;

    public final void start(PacketBuffer packet) {
        target = BattleScreen.getUnit(packet.readByte());
        // The six bytes are always read so the packet stays aligned, even when the unit is
        // unknown.
        packet.readBytes(statusIcons);

        stage = 0;

        if (target == null) {
            reset();
        }
    }

    /**
     * Applies the status icons in a single update and always returns false, so the task never holds a
     * frame.
     */
    public final boolean update() {
        if (stage == 0) {
            target.setStatusIcons(statusIcons);
            reset();
        }
        return false;
    }

    public final void reset() {
        target = null;
        stage = -1;
    }
}
