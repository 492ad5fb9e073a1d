package app.battle.task;

import app.battle.BattleScreen;
import app.battle.CombatantSprite;
import app.io.PacketBuffer;
import app.screen.PartyScreen;

public final class ReplacePetTask implements Task {

    private final static char[] text = "Replaced pets".toCharArray();
    private CombatantSprite src;
    private CombatantSprite target;
    private int stage = -1;

    public final void start(PacketBuffer packet) {
        // The new combatant comes straight from the packet. Its getSlot() is both compared
        // with the player slot and used as the unit index.
        target = new CombatantSprite(packet);

        // On the local side, the battle unit is replaced by the party member at index
        // getRosterIndex().
        if (target.getSlot() == BattleScreen.getPlayerSlot()) {
            BattleScreen.setActivePet(PartyScreen.getMember(target.getRosterIndex()));
        }

        // Facing is 1 when the unit slot and the player slot are both below 3 or both 3 and up,
        // otherwise 0.
        if (BattleScreen.getPlayerSlot() < 3) {
            if (target.getSlot() >= 3) {
                target.setFacing(0);
            } else {
                target.setFacing(1);
            }

        } else if (target.getSlot() < 3) {
            target.setFacing(0);
        } else {
            target.setFacing(1);
        }

        // The unit currently at that index, taken before the swap. Null skips the slide-out stage.
        src = BattleScreen.getUnit(target.getSlot());
        stage = 0;
    }

    public final boolean update() {
        if (stage == 0) {
            BattleScreen.setTitleLines(target.getTitle().getChars(), null, text);

            if (src != null) {
                src.startSlideOut();
                stage++;
            } else {
                // nothing to slide out, go straight to the swap
                target.startSwap(target);
                stage += 2;
            }

        } else if (stage == 1) {
            if (src.getState() == 0) {
                target.startSwap(target);
                stage++;
            }
        } else if (stage == 2) {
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
