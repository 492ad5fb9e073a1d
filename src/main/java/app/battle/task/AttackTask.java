package app.battle.task;

import app.battle.BattleScreen;
import app.battle.CombatantSprite;
import app.io.PacketBuffer;
import core.ResourceLoader;

/**
 * The attacker lunges, then the target plays effect image 19, then a damage box. Each step waits
 * for the sprite's state to return to 0.
 */
public final class AttackTask implements Task {

    private final static char[] mosaicText = "Атакованный".toCharArray();
    private CombatantSprite src;
    private CombatantSprite target;
    private int cx;
    private int cy;
    private int stage = -1;

    public final void start(PacketBuffer packet) {
        src = BattleScreen.getUnit(packet.readByte());
        target = BattleScreen.getUnit(packet.readByte());
        cx = packet.readByte();
        // The second value is a short, passed as the third damage argument.
        cy = packet.readShort();

        if (src != null && target != null) {
            stage = 0;
        } else {
            stage = -1;
        }
    }

    public final boolean update() {
        if (stage == 0) {
            BattleScreen.setTitleLines(src.getSubtitle().getChars(), null, mosaicText);
            src.startLunge();
            stage++;
        } else if (stage == 1) {
            if (src.getState() == 0) {
                target.startSpriteEffect(ResourceLoader.loadImage(0, 19));
                stage++;
            }
        } else if (stage == 2) {
            if (target.getState() == 0) {
                // Box arguments are cx, -1, cy, 0.
                target.startDamage(cx, -1, cy, 0);
                stage++;
            }
        } else if (stage == 3) {
            // reset puts stage at -1 but this update still returns true; the next one returns
            // false.
            if (target.getState() == 0) {
                reset();
            }
        } else {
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
