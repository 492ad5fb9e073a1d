/*
 * Plays an elements action on a single unit, which both acts and receives the result. update shows
 * the unit's subtitle with the action text and starts the effect. Once the sprite's state reads 0
 * it starts the damage display, then waits for 0 again.
 */
package app.battle.task;

import app.battle.BattleScreen;
import app.battle.CombatantSprite;
import app.io.PacketBuffer;
import core.ResourceLoader;

public final class ElementsTask implements Task {

    private final static char[] actionText = "Исп. элементы".toCharArray();
    private CombatantSprite src;
    private int hpPercent;
    private int mpPercent;
    private int damage;
    private int heal;
    private int stage = -1;

    /**
     * The source plays effect image 20, then a damage number on itself using the values read here.
     */
    public final void start(PacketBuffer packet) {
        src = BattleScreen.getUnit(packet.readByte());
        // Percentages are bytes, amounts are shorts.
        hpPercent = packet.readByte();
        mpPercent = packet.readByte();
        damage = packet.readShort();
        heal = packet.readShort();

        // With no unit, the first update goes straight to the final branch, which clears the title
        // and returns false.
        if (src == null) {
            stage = -1;
        } else {
            stage = 0;
        }
    }

    public final boolean update() {
        if (stage == 0) {
            BattleScreen.setTitleLines(src.getSubtitle().getChars(), null, actionText);
            src.startSpriteEffect(ResourceLoader.loadImage(0, 20));
            stage++;
        } else if (stage == 1) {
            if (src.getState() == 0) {
                src.startDamage(hpPercent, mpPercent, damage, heal);
                stage++;
            }
        } else if (stage == 2) {
            if (src.getState() == 0) {
                // Resetting here makes the next update clear the title lines, so the task ends one
                // update after the animation.
                reset();
            }
        } else {
            BattleScreen.setTitleLines(null, null, null);
            return false;
        }
        return true;
    }

    public final void reset() {
        src = null;
        stage = -1;
    }
}
