package app.battle.task;

import app.battle.BattleScreen;
import app.battle.CombatantSprite;
import app.io.PacketBuffer;
import core.ResourceLoader;

public final class CaptureMapTask implements Task {
    
    private final static char[] mosaicText = "Исп. захват карты".toCharArray();
    private CombatantSprite src;
    private CombatantSprite target;
    private int stage = -1;

    /**
     * The target is read first and the source second, the reverse of AttackTask.
     */
    public final void start(PacketBuffer packet) {
        target = BattleScreen.getUnit(packet.readByte());
        src = BattleScreen.getUnit(packet.readByte());

        if (target != null && src != null) {
            stage = 0;
        } else {
            stage = -1;
        }
    }

    public final boolean update() {
        if (stage == 0) {
            BattleScreen.setTitleLines(target.getSubtitle().getChars(), null, mosaicText);
            // The source plays effect image 21; the next stage waits for it to end.
            src.startSpriteEffect(ResourceLoader.loadImage(0, 21));
            stage++;
        } else if (stage == 1) {
            if (src.getState() == 0) {
                reset();
            }
        } else {
            // Runs on the update after reset, so a failed start also clears the titles.
            BattleScreen.setTitleLines(null, null, null);
            return false;
        }
        return true;
    }

    public final void reset() {
        src = null;
        target = null;
        stage = -1;
    }
}
