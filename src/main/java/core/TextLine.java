/*
 * One segment of a TextLayout chain. Kind 0 holds a char array with its measured width. Kind 1
 * holds a smiley index drawn as a 16x16 cell from the smiley strip. wrapped marks the segment that
 * ends a visual line; the icon constructor always leaves it false whatever its argument. next
 * links to the following segment.
 */
package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class TextLine {

    int kind;
    TextLine next;
    Object content;
    int lineWidth;
    boolean wrapped = false;

    public TextLine(final char[] chars, final int width, final boolean wrapped) {
        this.content = chars;
        this.lineWidth = width;
        this.wrapped = wrapped;
        this.kind = 0;
    }

    public TextLine(final int line, final boolean wrapped) {
        this.content = new Integer(line);
        this.lineWidth = 16;
        this.wrapped = false;
        this.kind = 1;
    }

    public final void draw(final int x, final int y, final int color) {
        if (this.kind == 0) {
            GameGraphics.drawChars((char[]) this.content, x, y, Graphics.TOP | Graphics.LEFT, color);
        } else {
            // The strip x offset is the index times 16; for example, icon 3 starts at x 48.
            GameGraphics.drawImageRegion(GameScreen.smileyIcons, ((Integer) this.content).intValue() << 4, 0, 16, 16, Sprite.TRANS_NONE, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
