/*
 * Reads one on-map avatar from a packet, or wraps an existing Reward, and draws it each frame. The
 * four flag bytes steer the drawing: flags[0] picks a layered vehicle body, flags[1] and flags[3]
 * pick at most one badge above the head, and flags[2] adds a key icon. drawAt works out a walking
 * pose from GridActor's step ticks and direction, then draws the body, the badges, whatever
 * drawOnScreen paints and the name, in that order. drawAnimated is static and shares one tick
 * counter across all of its calls.
 */
package core;

import app.io.PacketBuffer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Avatar extends GridActor {
    /**
     * Static, so turning names off hides the label of every avatar at once.
     */
    private static boolean showNames = true;
    /**
     * 0 is standing and 1 or 2 are the stepping poses; the pose is added to a per-direction base
     * index into frames.
     */
    private int pose = 0;
    /**
     * One counter shared by every drawAnimated call, cycling through 0 to 8.
     */
    private static int animTick = 0;
    private final Reward info;
    private final Image[] frames;
    /**
     * Starts at 1, so the first flip gives -1 and the first step shows pose 2.
     */
    private int stepSide = 1;
    /**
     * With these defaults -1 lies outside vehicleParts, so plain frames are used; 0 in flags[1]
     * and flags[3] draws no badge; and -1 in flags[2] is not above 0, so no key is drawn.
     */
    private final byte[] flags = new byte[]{(byte) -1, 0, (byte) -1, 0};

    public static void setShowNames(boolean show) {
        showNames = show;
    }

    public Avatar(PacketBuffer buffer) {
        this.info = new Reward(buffer);
        // Icon set picked by sprite modulo the number of sets, so any non-negative sprite maps to
        // a set.
        this.frames = GameScreen.iconFrames[this.info.sprite % GameScreen.iconFrames.length];
        // The four flag bytes, then column and row, follow the Reward data in this order; reading
        // them in any other order shifts every later field.
        this.flags[0] = buffer.readByte();
        this.flags[1] = buffer.readByte();
        this.flags[2] = buffer.readByte();
        this.flags[3] = buffer.readByte();
        byte column = buffer.readByte();
        byte row = buffer.readByte();
        this.assignId(this.info.id, column, row);
    }

    public Avatar(Reward reward) {
        this.info = reward;
        this.frames = GameScreen.iconFrames[reward.sprite % GameScreen.iconFrames.length];
        // The flags keep their defaults and the grid position starts at 0,0.
        this.assignId(this.info.id, 0, 0);
    }

    public final Reward getInfo() {
        return this.info;
    }

    public final int getSpriteIndex() {
        return this.info.sprite;
    }

    public final int getId() {
        return this.info.id;
    }

    public final void setFlags(byte flag0, byte flag1, byte flag2, byte flag3) {
        this.flags[0] = flag0;
        this.flags[1] = flag1;
        this.flags[2] = flag2;
        this.flags[3] = flag3;
    }

    public final byte getVehicle() {
        return this.flags[0];
    }

    public final byte getClanRole() {
        return this.flags[1];
    }

    public static void drawAnimated(int spriteIndex, int x, int y, boolean animate) {
        if (animate) {
            // Pre-increment then wrap: from 8 the counter becomes 9 and is reset to 0, so it takes
            // nine values, 0 to 8.
            if (++animTick > 8) {
                animTick = 0;
            }

            // Values 5 to 8 show frame 1 (four calls) and 0 to 4 show frame 2 (five calls), so the
            // two frames alternate unevenly.
            if (animTick > 4) {
                GameScreen.drawImageRegion(GameScreen.iconFrames[spriteIndex % GameScreen.iconFrames.length][1], 0, 0, 20, 40, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                GameScreen.drawImageRegion(GameScreen.iconFrames[spriteIndex % GameScreen.iconFrames.length][2], 0, 0, 20, 40, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.HCENTER);
            }

        } else {
            // Without animation the standing frame 0 is drawn, clipped to its top-left 20x40
            // region.
            GameScreen.drawImageRegion(GameScreen.iconFrames[spriteIndex % GameScreen.iconFrames.length][0], 0, 0, 20, 40, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void drawAt(int x, int y) {
        // At step tick 0 the pose is standing. At tick 2 stepSide flips, so successive steps
        // alternate poses 1 and 2.
        if (this.getStepTicks() == 0) {
            this.pose = 0;
        } else if (this.getStepTicks() == 2) {
            this.stepSide = -this.stepSide;
            if (this.stepSide == 1) {
                this.pose = 1;
            } else {
                this.pose = 2;
            }
        }

        // The given y is the avatar's foot. Moving up 40 makes the 40-pixel-tall frame end there,
        // and the name drawn later at y + 40 lands back on that point.
        y -= 40;
        // A flags[0] inside vehicleParts selects a layered body. Only a 20x20 (or 20x26) region of
        // this avatar's own frame is drawn as the head, and extra limb images appear only when
        // standing.
        if (this.flags[0] >= 0 && this.flags[0] < GameScreen.vehicleParts.length) {
            // Facing 3 or 2, the body is drawn before the head so the head sits on top. Facing 1
            // or 0, the head is drawn first and the body covers it. Each vehicleParts row
            // therefore needs at least ten images, indices 0 to 9.
            if (this.getDirection() == 3) {
                GameScreen.drawImage(GameScreen.vehicleParts[this.flags[0]][1], x, y + 16, Graphics.TOP | Graphics.HCENTER);
                if (this.pose == 0) {
                    GameScreen.drawImage(GameScreen.vehicleParts[this.flags[0]][8], x, y + 36, Graphics.TOP | Graphics.HCENTER);
                }

                GameScreen.drawImageRegion(this.frames[0], 0, 0, 20, 20, Sprite.TRANS_NONE, x, y + 4, Graphics.TOP | Graphics.HCENTER);
            } else if (this.getDirection() == 2) {
                GameScreen.drawImage(GameScreen.vehicleParts[this.flags[0]][0], x, y + 16, Graphics.TOP | Graphics.HCENTER);
                if (this.pose == 0) {
                    GameScreen.drawImage(GameScreen.vehicleParts[this.flags[0]][9], x, y + 36, Graphics.TOP | Graphics.HCENTER);
                }

                GameScreen.drawImageRegion(this.frames[3], 0, 0, 20, 20, Sprite.TRANS_NONE, x, y + 4, Graphics.TOP | Graphics.HCENTER);
            } else if (this.getDirection() == 1) {
                // The head shifts 2 pixels (right here, left for direction 0), and the two side
                // limbs sit about 13 to 14 pixels either side of centre.
                GameScreen.drawImageRegion(this.frames[6], 0, 0, 20, 26, Sprite.TRANS_NONE, x + 2, y + 8, Graphics.TOP | Graphics.HCENTER);
                GameScreen.drawImage(GameScreen.vehicleParts[this.flags[0]][2], x, y + 23, Graphics.TOP | Graphics.HCENTER);
                if (this.pose == 0) {
                    GameScreen.drawImage(GameScreen.vehicleParts[this.flags[0]][5], x + 14, y + 30, Graphics.TOP | Graphics.HCENTER);
                    GameScreen.drawImage(GameScreen.vehicleParts[this.flags[0]][4], x - 13, y + 30, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (this.getDirection() == 0) {
                GameScreen.drawImageRegion(this.frames[9], 0, 0, 20, 26, Sprite.TRANS_NONE, x - 2, y + 8, Graphics.TOP | Graphics.HCENTER);
                GameScreen.drawImage(GameScreen.vehicleParts[this.flags[0]][3], x, y + 23, Graphics.TOP | Graphics.HCENTER);
                if (this.pose == 0) {
                    GameScreen.drawImage(GameScreen.vehicleParts[this.flags[0]][7], x - 14, y + 30, Graphics.TOP | Graphics.HCENTER);
                    GameScreen.drawImage(GameScreen.vehicleParts[this.flags[0]][6], x + 13, y + 30, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            // The plain frame index is (3 - direction) * 3 + pose; for example direction 1 with
            // pose 2 gives frames[8]. Frames therefore needs 12 entries, and a direction outside 0
            // to 3 draws no body at all.
            if (this.getDirection() == 3) {
                GameScreen.drawImage(this.frames[this.pose], x, y, Graphics.TOP | Graphics.HCENTER);
            } else if (this.getDirection() == 2) {
                GameScreen.drawImage(this.frames[3 + this.pose], x, y, Graphics.TOP | Graphics.HCENTER);
            } else if (this.getDirection() == 1) {
                GameScreen.drawImage(this.frames[6 + this.pose], x, y, Graphics.TOP | Graphics.HCENTER);
            } else if (this.getDirection() == 0) {
                GameScreen.drawImage(this.frames[9 + this.pose], x, y, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // A flags[1] of 1 shows the star and suppresses any flags[3] mark. Only flags[3] values 1
        // to 6 draw a mark, and every mark is raised by the star's height, not by its own.
        if (this.flags[1] == 1) {
            GameScreen.drawImage(GameScreen.starIcon, x, y - GameScreen.starIcon.getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else if (this.flags[3] == 1) {
            GameScreen.drawImage(GameScreen.avatarMark1, x, y - GameScreen.starIcon.getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else if (this.flags[3] == 2) {
            GameScreen.drawImage(GameScreen.avatarMark2, x, y - GameScreen.starIcon.getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else if (this.flags[3] == 3) {
            GameScreen.drawImage(GameScreen.avatarMark3, x, y - GameScreen.starIcon.getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else if (this.flags[3] == 4) {
            GameScreen.drawImage(GameScreen.avatarMark4, x, y - GameScreen.starIcon.getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else if (this.flags[3] == 5) {
            GameScreen.drawImage(GameScreen.avatarMark5, x, y - GameScreen.starIcon.getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else if (this.flags[3] == 6) {
            GameScreen.drawImage(GameScreen.avatarMark6, x, y - GameScreen.starIcon.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }

        // The key is drawn after the badge at the same spot, so it lies over it.
        if (this.flags[2] > 0) {
            GameScreen.drawImage(GameScreen.keyIcon, x, y - GameScreen.starIcon.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }

        // Called after the icons, so whatever it paints is drawn over them.
        this.drawOnScreen(x, y);
        // The label is skipped when names are off or the name is null.
        if (showNames && this.info.name != null) {
            GameScreen.drawLabel(this.info.name, x, y + 40, Graphics.TOP | Graphics.HCENTER);
        }

    }
}
