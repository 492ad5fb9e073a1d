package app.battle.task;

import app.battle.BattleScreen;
import app.battle.CombatantSprite;
import app.io.PacketBuffer;
import core.ResourceLoader;

/**
 * The attacker lunges, then the target plays effect image 19, then a damage number. Each step waits
 * for the sprite's state to return to 0.
 */
public final class AttackTask implements Task {

    private final static char[] actionText = "Атакованный".toCharArray();
    private CombatantSprite src;
    private CombatantSprite target;
    private int hpPercent;
    private int damage;
    private int stage = -1;

    public final void start(PacketBuffer packet) {
        src = BattleScreen.getUnit(packet.readByte());
        target = BattleScreen.getUnit(packet.readByte());
        hpPercent = packet.readByte();
        // The second value is a short, passed as the third startDamage argument.
        damage = packet.readShort();

        if (src != null && target != null) {
            stage = 0;
        } else {
            stage = -1;
        }
    }

    public final boolean update() {
        if (stage == 0) {
            BattleScreen.setTitleLines(src.getSubtitle().getChars(), null, actionText);
            src.startLunge();
            stage++;
        } else if (stage == 1) {
            if (src.getState() == 0) {
                target.startSpriteEffect(ResourceLoader.loadImage(0, 19));
                stage++;
            }
        } else if (stage == 2) {
            if (target.getState() == 0) {
                // Arguments are hpPercent, -1, damage, 0.
                target.startDamage(hpPercent, -1, damage, 0);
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
