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
 * a damage box each, then status icons. Stages 2 and 3 poll only the first target's state.
 */
public final class AnimationTask implements Task {

    private final static char[] mosaicText = "Used".toCharArray();
    private ColoredText subtitle;
    private int damageType;
    private CombatantSprite src;
    private int targetX;
    private int targetY;
    private int count;
    private CombatantSprite[] target = new CombatantSprite[3];
    private int[] sx = new int[3];
    private int[] sy = new int[3];
    private int[] w = new int[3];
    private int[] h = new int[3];
    private byte[][] damage = new byte[3][6];
    private int stage = -1;

    public final void start(PacketBuffer packet) {
        count = packet.readByte();
        // Entries beyond the three slots are still read and thrown away, so the fields after them
        // are read at the right offset.
        for (int i = 0; i < count; i++) {
            if (i >= target.length) {
                packet.readByte();
                packet.readByte();
                packet.readByte();
                packet.readShort();
                packet.readShort();
                // Same size as one damage row (6 bytes).
                packet.readBytes(new byte[damage[0].length]);
                continue;
            }
            target[i] = BattleScreen.getUnit(packet.readByte());
            sx[i] = packet.readByte();
            sy[i] = packet.readByte();
            w[i] = packet.readShort();
            h[i] = packet.readShort();
            packet.readBytes(damage[i]);
        }

        // The clamp comes after the loop. A negative count reads no entries and becomes 0; a count
        // above 3 keeps the first three.
        if (count > target.length) {
            count = target.length;
        } else if (count < 0) {
            count = 0;
        }

        src = BattleScreen.getUnit(packet.readByte());
        subtitle = packet.readMessage();
        damageType = packet.readByte();

        // The byte is widened to short for getMember.
        short cp = (short) packet.readByte();
        short d = packet.readShort();
        short p = packet.readShort();
        StageHeader stats;

        // Only when src.getSlot() equals the player slot are the two shorts copied into the
        // active pet's skill lives and timer.
        if (src != null && src.getSlot() == BattleScreen.getPlayerSlot() && BattleScreen.getActivePet() != null
                && (stats = BattleScreen.getActivePet().getItem(cp)) != null) {
            stats.lives = d;
            stats.timer = p;
        }

        // These are read even when src is null, so the whole record is always consumed.
        targetX = packet.readByte();
        targetY = packet.readByte();

        stage = 0;

        // Any missing target or source leaves stage at -1, so the first update only clears the
        // titles and finishes.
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
            src.startCast(targetX, targetY);
            BattleScreen.setTitleLines(src.getSubtitle().getChars(), mosaicText, subtitle.getChars());
            stage++;
        } else if (stage == 1) {
            if (src.getState() == 0) {
                Image skill = ResourceLoader.loadImage(0, damageType);

                for (int i = 0; i < count; i++) {
                    target[i].startSpriteEffect(skill);
                }

                stage++;
            }
        } else if (stage == 2) {
            if (count == 0 || target[0].getState() == 0) {
                for (int i = 0; i < count; i++) {
                    target[i].startDamage(sx[i], sy[i], w[i], h[i]);
                }

                stage++;
            }
        } else if (stage == 3) {
            if (count == 0 || target[0].getState() == 0) {
                for (int i = 0; i < count; i++) {
                    target[i].setStatusIcons(damage[i]);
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
