/*
 * Shows a map-capture action. start resolves the user and the captured unit from two slot bytes.
 * update then sets the title lines and plays the effect on the captured unit until that sprite's
 * state reads 0.
 */
package app.battle.task;

import app.battle.BattleScreen;
import app.battle.CombatantSprite;
import app.io.PacketBuffer;
import core.ResourceLoader;

public final class CaptureMapTask implements Task {
    
    private final static char[] actionText = "Исп. захват карты".toCharArray();
    private CombatantSprite captured;
    private CombatantSprite user;
    private int stage = -1;

    /**
     * The user is read first and the captured unit second.
     */
    public final void start(PacketBuffer packet) {
        user = BattleScreen.getUnit(packet.readByte());
        captured = BattleScreen.getUnit(packet.readByte());

        // A missing unit leaves stage at -1, so the first update clears the title and returns
        // false.
        if (user != null && captured != null) {
            stage = 0;
        } else {
            stage = -1;
        }
    }

    public final boolean update() {
        if (stage == 0) {
            BattleScreen.setTitleLines(user.getSubtitle().getChars(), null, actionText);
            // The captured unit plays effect image 21; the next stage waits for it to end.
            captured.startSpriteEffect(ResourceLoader.loadImage(0, 21));
            stage++;
        } else if (stage == 1) {
            if (captured.getState() == 0) {
                // After this reset the next update takes the final branch, which clears the title
                // lines and ends the task.
                reset();
            }
        } else {
            BattleScreen.setTitleLines(null, null, null);
            return false;
        }
        return true;
    }

    public final void reset() {
        captured = null;
        user = null;
        stage = -1;
    }
}
