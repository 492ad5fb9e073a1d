/*
 * Draws one battle unit from data read off a packet and runs its short animations as a small state
 * machine. The constructor reads the unit's fields in packet order. Each start method sets state
 * and the animX/animY offsets. Each draw call renders the base, the figure with its two bars and
 * the orbiting status icons, then advances the current animation by one step, returning to state 0
 * when it ends. All icons share frame, which wraps every 24 draws, so animation speed follows how
 * often draw is called.
 */
package app.battle;

import app.io.PacketBuffer;

import core.GameGraphics;
import core.GameScreen;
import core.MainCanvas;
import core.ResourceLoader;
import core.ColoredText;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 战斗场景：单位绘制、头顶数字、闪烁和状态动画。
public final class CombatantSprite {
    private ColoredText title;
    private ColoredText subtitle;
    private int rosterIndex;
    private int slot;
    private Image icon;
    private int kind;
    /**
     * Bar fill widths in pixels, 0 to 34 for percentages 0 to 100, drawn inside the 36px frames in
     * drawFigure.
     */
    private int redBarWidth;
    private int greenBarWidth;
    /**
     * Six icon slots; a negative entry means the slot is empty and is skipped by both icon passes
     * in draw.
     */
    private byte[] statusIcons = new byte[] { -1, -1, -1, -1, -1, -1 };
    private int facing;
    // 状态图标绕单位转一圈的 24 个位置；offsetY > 0 的在单位后面。
    private int[] offsetX = new int[] { 24, 23, 21, 17, 12, 6, 0, -6, -12, -17, -21, -23, -24, -23, -21, -17, -12, -6, 0, 6, 12, 17, 21, 23 };
    private int[] offsetY = new int[] { 0, 2, 4, 6, 7, 8, 8, 8, 7, 6, 4, 2, 0, -2, -4, -6, -7, -8, -8, -8, -7, -6, -4, -2 };
    /**
     * Shared index into offsetX/offsetY for the icon orbit, advanced once per draw call.
     */
    private int frame = 0;
    private int animX = 0;
    private int animY = 0;
    /**
     * 0 is idle; 1 to 6 are set by startCast, startLunge, startDamage, startSpriteEffect,
     * startSwap and startSlideOut, and each falls back to 0 on its own.
     */
    private int state = 0;
    private Image effectImage;
    private int damage;
    private int heal;

    public CombatantSprite(PacketBuffer buffer) {
        // Reads must follow this exact order, since each call consumes the next field of the
        // packet.
        this.rosterIndex = buffer.readByte();
        this.slot = buffer.readByte();
        this.title = buffer.readMessage();
        this.subtitle = buffer.readMessage();
        this.icon = ResourceLoader.loadImage(2, buffer.readShort());
        this.kind = buffer.readByte();
        // Scales a percentage to the 34px inner bar: 50 gives 34*50/100 = 17.
        this.redBarWidth = 34 * buffer.readByte() / 100;
        this.greenBarWidth = 34 * buffer.readByte() / 100;
        buffer.readBytes(this.statusIcons);
    }

    public final int getSlot() {
        return this.slot;
    }

    public final int getRosterIndex() {
        return this.rosterIndex;
    }

    public final ColoredText getTitle() {
        return title;
    }

    public final ColoredText getSubtitle() {
        return subtitle;
    }

    public final void setFacing(int facing) {
        this.facing = facing;
    }

    public final int getState() {
        return this.state;
    }

    /**
     * values may be shorter than six, which leaves the later slots unchanged; more than six throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setStatusIcons(byte[] values) {
        for (int i = 0; i < values.length; ++i)
            this.statusIcons[i] = values[i];
    }

    public final void draw(int x, int y, boolean selected) {
        // First pass draws only the icons whose orbit point has offsetY > 0, before the unit, so
        // the unit covers them.
        for (int i = 0; i < this.statusIcons.length; ++i) {
            if (this.statusIcons[i] >= 0) {
                // Slot i is shifted by 4 positions, so six icons cover all 24 points evenly; with
                // frame 5, slot 2 gets (5+8)%24 = 13.
                int index = (this.frame + (i << 2)) % 24;
                if (offsetY[index] > 0)
                    drawStatusIcon(this.statusIcons[i], x - this.offsetX[index], y - this.offsetY[index] - 25);
            }
        }
        if (this.state == 0) {
            // kind below 2 gets a filled ellipse whose colour shows selection; other kinds get the
            // base image, mirrored on alternate blink phases.
            if (kind < 2) {
                if (selected)
                    GameGraphics.fillCircle(x - 30, y - 16, 60, 16, 16737792);
                else
                    GameGraphics.fillCircle(x - 30, y - 16, 60, 16, 10066329);
            } else if (MainCanvas.isBlinkOn())
                GameGraphics.drawImage(GameScreen.combatantBase, x, y - 7, Graphics.VCENTER | Graphics.HCENTER);
            else
                GameGraphics.drawImageRegion(GameScreen.combatantBase, 0, 0, 60, 24, Sprite.TRANS_MIRROR, x, y - 7, Graphics.VCENTER | Graphics.HCENTER);

            // Idle bob: the figure moves down 1px while blink is on.
            if (MainCanvas.isBlinkOn())
                drawFigure(x, y + 1);
            else
                drawFigure(x, y);
            if (selected) {
                Image shield = GameScreen.cursorIcon;
                if (facing == 0)
                    GameGraphics.drawImageRegion(shield, 0, 0, shield.getWidth(), shield.getHeight(), Sprite.TRANS_MIRROR, x + 30,
                            y - 32, Graphics.TOP | Graphics.LEFT);
                else
                    GameGraphics.drawImage(shield, x - 30, y - 32, Graphics.TOP | Graphics.RIGHT);
                // While selected, the unit also pushes its title and subtitle to the battle
                // screen, with an empty middle line.
                BattleScreen.setTitleLines(title.getChars(), new char[] {}, subtitle.getChars());
            }
        } else if (state == 1) {
            if (kind < 2)
                GameGraphics.fillCircle(x - 30, y - 16, 60, 16, 16737792);
            else if (MainCanvas.isBlinkOn())
                GameGraphics.drawImage(GameScreen.combatantBase, x, y - 7, Graphics.VCENTER | Graphics.HCENTER);
            else
                GameGraphics.drawImageRegion(GameScreen.combatantBase, 0, 0, 60, 24, Sprite.TRANS_MIRROR, x, y - 7, Graphics.VCENTER | Graphics.HCENTER);

            drawFigure(x + this.animX, y + this.animY);
            // Moves the figure round a diamond, 9px across and 3px down per step: (0,6) → (-9,3) →
            // (-18,0) → (-9,-3) → (0,-6) → (9,-3) → (18,0) → (9,3) → (0,6), after which the check
            // below ends the cast.
            if (this.animX <= 0 && this.animY > 0) {
                this.animX -= 9;
                this.animY -= 3;
            } else if (this.animX > 0 && this.animY >= 0) {
                this.animX -= 9;
                this.animY += 3;
            } else if (this.animX >= 0 && this.animY < 0) {
                this.animX += 9;
                this.animY += 3;
            } else if (this.animX < 0 && this.animY <= 0) {
                this.animX += 9;
                this.animY -= 3;
            }

            // The check runs after the move, so the starting point (0,6) set by startCast does not
            // end the cast at once.
            if (this.animX == 0 && this.animY == 6)
                this.state = 0;
        } else if (state == 2) {
            if (kind < 2)
                GameGraphics.fillCircle(x - 30, y - 16, 60, 16, 16737792);
            else if (MainCanvas.isBlinkOn())
                GameGraphics.drawImage(GameScreen.combatantBase, x, y - 7, Graphics.VCENTER | Graphics.HCENTER);
            else
                GameGraphics.drawImageRegion(GameScreen.combatantBase, 0, 0, 60, 24, Sprite.TRANS_MIRROR, x, y - 7, Graphics.VCENTER | Graphics.HCENTER);

            // animX climbs 0 to 50 in tens; past 30 it is mirrored back as 60 - animX, so the
            // drawn offsets are 0, 10, 20, 30, 20, 10, toward the left when facing is 1.
            if (this.animX > 30) {
                if (facing == 1)
                    drawFigure(x - (60 - this.animX), y);
                else
                    drawFigure(x + (60 - this.animX), y);
            } else if (facing == 1)
                drawFigure(x - this.animX, y);
            else
                drawFigure(x + this.animX, y);

            this.animX += 10;
            if (this.animX >= 60)
                this.state = 0;
        } else if (state == 3) {
            if (kind < 2)
                GameGraphics.fillCircle(x - 30, y - 16, 60, 16, 16737792);
            else if (MainCanvas.isBlinkOn())
                GameGraphics.drawImage(GameScreen.combatantBase, x, y - 7, Graphics.VCENTER | Graphics.HCENTER);
            else
                GameGraphics.drawImageRegion(GameScreen.combatantBase, 0, 0, 60, 24, Sprite.TRANS_MIRROR, x, y - 7, Graphics.VCENTER | Graphics.HCENTER);

            // A negative damage or heal makes the figure flicker, hiding it on blink-off frames.
            if (MainCanvas.isBlinkOn() || this.damage >= 0 && this.heal >= 0)
                drawFigure(x, y);

            // With both values zero there is nothing to show, so the unit goes idle on this first
            // frame.
            if (this.damage == 0 && this.heal == 0) {
                this.state = 0;
            } else {
                // 32767 in either value shows the potion icon instead of a number, and damage is
                // checked before heal.
                if (damage == 32767 || heal == 32767)
                    GameGraphics.drawImage(GameScreen.potionIcon, x, y - 27 - this.animY, Graphics.TOP | Graphics.HCENTER);
                else if (damage != 0)
                    GameGraphics.drawNumberCentered(x, y - 27 - this.animY, GameScreen.damageDigits, damage, 17);
                else if (heal != 0)
                    GameGraphics.drawNumberCentered(x, y - 27 - this.animY, GameScreen.smallDigits, heal, 17);
                this.animY += 3;
                // The number rises 3px per frame; it is drawn at animY 0, 3, …, 24, nine frames,
                // and ends once animY reaches 27.
                if (this.animY > 24)
                    this.state = 0;
            }
        } else if (this.state == 4) {
            if (kind < 2)
                GameGraphics.fillCircle(x - 30, y - 16, 60, 16, 16737792);
            else if (MainCanvas.isBlinkOn())
                GameGraphics.drawImage(GameScreen.combatantBase, x, y - 7, Graphics.VCENTER | Graphics.HCENTER);
            else
                GameGraphics.drawImageRegion(GameScreen.combatantBase, 0, 0, 60, 24, Sprite.TRANS_MIRROR, x, y - 7, Graphics.VCENTER | Graphics.HCENTER);

            drawFigure(x, y);
            // Effect frames are 45px-wide cells of one strip: cell 0 for animY 0–1, cell 1 for
            // 2–3, cell 2 for 4–6, and none for 7–8.
            if (this.animY < 2)
                GameGraphics.drawImageRegion(effectImage, 0, 0, 45, 45, Sprite.TRANS_NONE, x, y - 7, Graphics.BOTTOM | Graphics.HCENTER);
            else if (this.animY < 4)
                GameGraphics.drawImageRegion(effectImage, 45, 0, 45, 45, Sprite.TRANS_NONE, x, y - 7, Graphics.BOTTOM | Graphics.HCENTER);
            else if (this.animY < 7)
                GameGraphics.drawImageRegion(effectImage, 90, 0, 45, 45, Sprite.TRANS_NONE, x, y - 7, Graphics.BOTTOM | Graphics.HCENTER);

            ++this.animY;
            if (this.animY >= 9) {
                this.state = 0;
                // Dropping the reference lets the effect image be collected once the effect ends.
                this.effectImage = null;
            }
        } else if (this.state == 5) {
            // Base and figure both move with the offset, since the whole unit slides in.
            int drawX = x + this.animX;
            int drawY = y + this.animY;
            if (kind < 2)
                GameGraphics.fillCircle(drawX - 30, drawY - 16, 60, 16, 10066329);
            else if (MainCanvas.isBlinkOn())
                GameGraphics.drawImage(GameScreen.combatantBase, drawX, drawY - 7, Graphics.VCENTER | Graphics.HCENTER);
            else
                GameGraphics.drawImageRegion(GameScreen.combatantBase, 0, 0, 60, 24, Sprite.TRANS_MIRROR, drawX, drawY - 7, Graphics.VCENTER | Graphics.HCENTER);

            drawFigure(drawX, drawY);
            if (this.facing == 0) {
                this.animX += 10;
                this.animY -= 5;
            } else {
                this.animX -= 10;
                this.animY -= 5;
            }

            // Steps of ±10 from ±60 land exactly on 0 after six frames, with animY going from 30
            // to 0 at the same time, so the equality test ends the slide.
            if (this.animX == 0)
                this.state = 0;
        } else if (state == 6) {
            int drawX = x + this.animX;
            int drawY = y + this.animY;
            if (kind < 2)
                GameGraphics.fillCircle(drawX - 30, drawY - 16, 60, 16, 10066329);
            else if (MainCanvas.isBlinkOn())
                GameGraphics.drawImage(GameScreen.combatantBase, drawX, drawY - 7, Graphics.VCENTER | Graphics.HCENTER);
            else
                GameGraphics.drawImageRegion(GameScreen.combatantBase, 0, 0, 60, 24, Sprite.TRANS_MIRROR, drawX, drawY - 7, Graphics.VCENTER | Graphics.HCENTER);

            drawFigure(drawX, drawY);
            if (this.facing == 0) {
                this.animX -= 10;
                this.animY -= 5;
                // Drawn offsets run 0 to -60 (or 0 to 60), seven frames, while rising 5px each
                // frame; the unit then returns to its idle position.
                if (this.animX < -60)
                    this.state = 0;
            } else {
                this.animX += 10;
                this.animY -= 5;
                if (this.animX > 60)
                    this.state = 0;
            }
        }

        // Second pass draws the icons at offsetY <= 0 after the unit, so they appear in front of
        // it.
        for (int i = 0; i < this.statusIcons.length; ++i) {
            if (this.statusIcons[i] >= 0) {
                int index = (this.frame + (i << 2)) % 24;
                if (offsetY[index] <= 0)
                    drawStatusIcon(this.statusIcons[i], x - this.offsetX[index], y - this.offsetY[index] - 25);
            }
        }

        ++this.frame;
        if (this.frame >= 24)
            this.frame = 0;
    }

    /**
     * The figure is bottom-centred 7px above y and mirrored unless facing is 0; the two bars sit
     * just below it.
     */
    private void drawFigure(int x, int y) {
        if (facing == 0) {
            GameGraphics.drawImage(icon, x, y - 7, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            GameGraphics.drawImageRegion(icon, 0, 0, icon.getWidth(), icon.getHeight(), Sprite.TRANS_MIRROR, x, y - 7, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Frames are 36px wide; each fill starts 1px inside at x - 17, so a full 34px bar fits
        // inside the border.
        GameGraphics.drawFramedRect(x - 18, y - 3, 36, 3, 1, 16777215, 0);
        GameGraphics.drawFramedRect(x - 18, y - 7, 36, 3, 1, 16777215, 0);
        GameGraphics.fillRect(x - 17, y - 2, this.greenBarWidth, 1, 43008);
        GameGraphics.fillRect(x - 17, y - 6, this.redBarWidth, 1, 16711680);
    }

    /**
     * Updates both bars, then starts the diamond loop at (0,6), the point where state 1 ends.
     */
    public final void startCast(int hpPercent, int mpPercent) {
        this.redBarWidth = hpPercent * 34 / 100;
        this.greenBarWidth = mpPercent * 34 / 100;
        this.state = 1;
        this.animX = 0;
        this.animY = 6;
    }

    public final void startLunge() {
        this.state = 2;
        this.animX = 0;
        this.animY = 0;
    }

    /**
     * A negative percentage keeps that bar's current width, so one bar can change while the other
     * stays.
     */
    public final void startDamage(int hpPercent, int mpPercent, int damage, int heal) {
        if (hpPercent >= 0)
            this.redBarWidth = hpPercent * 34 / 100;
        if (mpPercent >= 0)
            this.greenBarWidth = mpPercent * 34 / 100;
        this.damage = damage;
        this.heal = heal;
        this.state = 3;
        this.animX = 0;
        this.animY = 0;
    }

    public final void startSpriteEffect(Image image) {
        this.effectImage = image;
        this.state = 4;
        this.animX = 0;
        this.animY = 0;
    }

    /**
     * Starts off-screen at a 60px horizontal and 30px vertical offset on the side given by facing,
     * and slides back to x, y in state 5.
     */
    public final void startSwap(CombatantSprite target) {
        BattleScreen.setUnit(target);
        this.state = 5;
        if (facing == 0) {
            this.animX = -60;
            this.animY = 30;
        } else {
            this.animX = 60;
            this.animY = 30;
        }
    }

    public final void startSlideOut() {
        this.state = 6;
        this.animX = 0;
        this.animY = 0;
    }

    /**
     * Only called with non-negative slot values, each picking a 13px cell.
     */
    private static void drawStatusIcon(int index, int x, int y) {
        // 图标每格宽 13px，按序号从 sword 图中截取。
        GameGraphics.drawImageRegion(GameScreen.statusIcons, index * 13, 0, 13, 13, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.HCENTER);
    }
}
