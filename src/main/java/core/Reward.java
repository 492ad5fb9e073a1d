/*
 * Holds one reward read from a packet as an int id, a message name, a sprite byte and a rank byte,
 * in that order, and draws it on one row.
 */
package core;

import javax.microedition.lcdui.Graphics;

import app.io.PacketBuffer;

public final class Reward {

    public final int id;
    public final ColoredText name;
    public final int sprite;
    private int rank;

    public Reward(final PacketBuffer in) {
        this.id = in.readInt();
        this.name = in.readMessage();
        this.sprite = in.readByte();
        this.rank = in.readByte();
    }

    public Reward(final int id, final ColoredText name, final int sprite, final int rank) {
        this.id = id;
        this.name = name;
        this.sprite = sprite;
        this.rank = rank;
    }

    /**
     * Draws the 20-px icon, then the name 22 px further right (20 plus a 2-px gap), then the rank
     * icon 2 px after the name, all centred vertically on y.
     */
    public final void draw(int x, final int y) {
        GameScreen.drawSlotIcon(this.sprite, x, y - 10);
        x += 20 + 2;

        GameGraphics.drawLabel(this.name, x, y - GameGraphics.getFontHalfHeight(), Graphics.TOP | Graphics.LEFT);

        GameScreen.drawRankIcon(this.rank, x + this.name.getWidth() + 2, y - 10);
    }
}
