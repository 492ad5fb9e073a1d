package core;

import javax.microedition.lcdui.Graphics;

import app.io.PacketBuffer;

public final class Reward {

    public final int id;
    public final ColoredText name;
    public final int sprite;
    private int bonus;

    public Reward(final PacketBuffer in) {
        this.id = in.readInt();
        this.name = in.readMessage();
        this.sprite = in.readByte();
        this.bonus = in.readByte();
    }

    public Reward(final int n, final ColoredText coloredText, final int n2, final int bonus) {
        this.id = n;
        this.name = coloredText;
        this.sprite = n2;
        this.bonus = bonus;
    }

    public final void draw(int x, final int y) {
        GameScreen.drawSlotIcon(this.sprite, x, y - 10);
        x += 20 + 2;

        GameGraphics.drawLabel(this.name, x, y - GameGraphics.getFontHalfHeight(), Graphics.TOP | Graphics.LEFT);

        GameScreen.drawRankIcon(this.bonus, x + this.name.getWidth() + 2, y - 10);
    }
}
