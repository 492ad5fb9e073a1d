/*
 * Drives one skill animation as a stage machine. start decodes the packet into per-target arrays
 * and sets the stage. Each later update advances at most one stage and returns true while frames
 * remain. Stages that follow a sprite animation poll getState() and move on once it reads 0. A
 * stage of -1, from a missing unit in the packet or from finishing, makes update clear the title
 * lines, reset and return false.
 */
package app.battle.task;

import app.battle.BattleScreen;
import app.battle.CombatantSprite;
import app.io.PacketBuffer;
import core.ColoredText;
import core.ResourceLoader;
import core.StageHeader;

import javax.microedition.lcdui.Image;

/**
 * Plays a skill. The source runs its cast move, up to three targets show the effect image, then
 * a damage number each, then status icons. Stages 2 and 3 poll only the first target's state.
 */
public final class AnimationTask implements Task {

    private final static char[] actionText = "Used".toCharArray();
    private ColoredText skillName;
    private int effectId;
    private CombatantSprite src;
    private int srcHpPercent;
    private int srcMpPercent;
    private int count;
    private CombatantSprite[] target = new CombatantSprite[3];
    private int[] hpPercent = new int[3];
    private int[] mpPercent = new int[3];
    private int[] damage = new int[3];
    private int[] heal = new int[3];
    private byte[][] statusIcons = new byte[3][6];
    private int stage = -1;

    public final void start(PacketBuffer packet) {
        count = packet.readByte();
        for (int i = 0; i < count; i++) {
            // Entries past the third still take up packet bytes. Their fields are read and dropped
            // so that the source, skill and cost fields after them stay aligned.
            if (i >= target.length) {
                packet.readByte();
                packet.readByte();
                packet.readByte();
                packet.readShort();
                packet.readShort();
                // Same size as one status row (6 bytes).
                packet.readBytes(new byte[statusIcons[0].length]);
                continue;
            }
            target[i] = BattleScreen.getUnit(packet.readByte());
            hpPercent[i] = packet.readByte();
            mpPercent[i] = packet.readByte();
            damage[i] = packet.readShort();
            heal[i] = packet.readShort();
            packet.readBytes(statusIcons[i]);
        }

        // The clamp runs after the loop because the loop must consume every entry by the raw
        // count. A count of 5 reads five entries and keeps three; a negative count skips the loop
        // and becomes 0.
        if (count > target.length) {
            count = target.length;
        } else if (count < 0) {
            count = 0;
        }

        src = BattleScreen.getUnit(packet.readByte());
        skillName = packet.readMessage();
        effectId = packet.readByte();

        // These three values are always read, even when they are not stored, so the two source
        // percentages after them are read from the right place.
        int skillIndex = packet.readByte();
        short lives = packet.readShort();
        short mpCost = packet.readShort();
        StageHeader skill;

        // Only when src.getSlot() equals the player slot are the two shorts copied into the
        // active pet's skill lives and mpCost.
        if (src != null && src.getSlot() == BattleScreen.getPlayerSlot() && BattleScreen.getActivePet() != null
                && (skill = BattleScreen.getActivePet().getSkill(skillIndex)) != null) {
            skill.lives = lives;
            skill.mpCost = mpCost;
        }

        srcHpPercent = packet.readByte();
        srcMpPercent = packet.readByte();

        // A null source or a null kept target turns the task back off, so update never calls a
        // missing sprite.
        stage = 0;

        for (int i = 0; i < count; i++) {
            if (target[i] == null) {
                stage = -1;
            }
        }

        if (src == null) {
            stage = -1;
        }
    }

    public final boolean update() {
        if (stage == 0) {
            src.startCast(srcHpPercent, srcMpPercent);
            BattleScreen.setTitleLines(src.getSubtitle().getChars(), actionText, skillName.getChars());
            stage++;
        } else if (stage == 1) {
            if (src.getState() == 0) {
                // Loaded once and shared by every target.
                Image effect = ResourceLoader.loadImage(0, effectId);

                for (int i = 0; i < count; i++) {
                    target[i].startSpriteEffect(effect);
                }

                stage++;
            }
        } else if (stage == 2) {
            // The count check lets a skill with no targets pass stages 2 and 3 without reading
            // target[0], which is null after a reset.
            if (count == 0 || target[0].getState() == 0) {
                for (int i = 0; i < count; i++) {
                    target[i].startDamage(hpPercent[i], mpPercent[i], damage[i], heal[i]);
                }

                stage++;
            }
        } else if (stage == 3) {
            if (count == 0 || target[0].getState() == 0) {
                for (int i = 0; i < count; i++) {
                    target[i].setStatusIcons(statusIcons[i]);
                }

                stage++;
            }
        } else {
            BattleScreen.setTitleLines(null, null, null);
            reset();
            return false;
        }

        return true;
    }

    public final void reset() {
        src = null;
        for (int i = 0; i < target.length; i++) {
            target[i] = null;
        }
        stage = -1;
    }
}
