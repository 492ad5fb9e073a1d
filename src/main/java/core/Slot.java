/*
 * Holds one item slot decoded from a packet and draws it as a 22-px icon or as a scrolling list of
 * its text lines. The constructor's read order is the wire format: a message name, a short icon,
 * four bytes, two unsigned shorts, a state byte, then a count byte and that many messages. State 1
 * marks the slot as locked and adds a lock icon when drawn.
 */
package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import app.io.PacketBuffer;

public final class Slot {

    private ColoredText name = null;
    private int icon = 0;
    private int type = 0;
    private int quantity = 0;
    private int count = 0;
    private int position = 0;
    private int price = 0;
    private int extra = 0;
    private int state;
    public ColoredText[] items = null;

    public Slot(final PacketBuffer in) {
        this.name = in.readMessage();
        this.icon = in.readShort();
        this.type = in.readByte();
        this.quantity = in.readByte();
        this.count = in.readByte();
        this.position = in.readByte();
        // Masked to 0..65535, so values above 32767 are not read as negative.
        this.price = in.readShort() & 0xFFFF;
        this.extra = in.readShort() & 0xFFFF;
        this.state = in.readByte();
        this.items = new ColoredText[in.readByte()];

        for (byte i = 0; i < this.items.length; i++) {
            this.items[i] = in.readMessage();
        }
    }

    public final ColoredText getName() {
        return this.name;
    }

    public final int getType() {
        return this.type;
    }

    public final int getQuantity() {
        return this.quantity;
    }

    public final void setQuantity(final int quantity) {
        this.quantity = quantity;
    }

    public final int getCount() {
        return this.count;
    }

    public final int getPosition() {
        return this.position;
    }

    public final int getPrice() {
        return this.price;
    }

    public final int getExtra() {
        return this.extra;
    }

    public final boolean isLocked() {
        if (this.state == 1) {
            return true;
        }

        return false;
    }

    public final void setState(final int state) {
        this.state = state;
    }

    public final void drawSlot(final int x, final int y) {
        // icon indexes a strip of 22-px cells; an index outside the strip, including a negative
        // one, draws a framed placeholder box instead.
        if (this.icon >= 0 && this.icon < GameScreen.itemIcons.getWidth() / 22) {
            GameGraphics.drawImageRegion(GameScreen.itemIcons, this.icon * 22, 0, 22, 22, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);

            if (this.state == 1) {
                // The lock icon starts 11 px down, over the lower half of the cell.
                GameGraphics.drawImage(GameScreen.lockIcon, x, y + 11, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            GameGraphics.drawFramedRect(x, y, 22, 22, 1, 0xFF9900,
                    0xFFFFFF);
        }
    }

    /**
     * Draws items from index onward, advancing by font height plus 2 px while y stays at or below
     * limitY. For example, with height 100, a 12-px font and y 50, limitY is 88 and lines go at
     * 50, 64 and 78. If items remain, a centred down arrow is drawn at 94.
     */
    public final void drawList(final int x, int y, final int height, final int index) {
        // A null items array draws nothing, not even the arrow.
        if (this.items == null) {
            return;
        }

        final int limitY = height - GameGraphics.getFontHeight();
        int currentIndex = index;

        while (currentIndex < this.items.length && y <= limitY) {
            GameScreen.drawLabel(this.items[currentIndex], x, y, Graphics.TOP | Graphics.LEFT);
            y += GameScreen.getFontHeight() + 2;
            currentIndex++;
        }

        if (currentIndex != this.items.length) {
            GameScreen.drawDownArrow(GameScreen.screenWidth / 2, limitY + GameScreen.getFontHalfHeight());
        }
    }

}
