/*
 * Holds a character array with a draw color and a shadow color, and caches its pixel width as
 * measured with the current game font; the two palette tables pair each text color with the shadow
 * drawn behind it.
 */
package core;

public final class ColoredText {
    public static final int[] PALETTE = new int[] {
        0xFFFFFF,  // white
        0xFF0000,  // red
        0x00FF00,  // green
        0x0000FF,  // blue
        0xFFFF00,  // yellow
        0x00FFFF,  // cyan
        0x000000,  // black
        0xFF00FF,  // magenta
        0xFF9900,  // orange
        0x666666   // dark gray
    };

    /**
     * Parallel to PALETTE: entry i is the shadow for PALETTE[i], so blue and black text get a
     * white shadow and every other color gets black.
     */
    public static final int[] PALETTE_SHADOW = new int[] {
        0x000000,
        0x000000,
        0x000000,
        0xFFFFFF,
        0x000000,
        0x000000,
        0xFFFFFF,
        0x000000, 
        0x000000, 
        0x000000
    };
    
    private int color = 0xFFFFFF;
    private int shadowColor = 0;
    private char[] chars = null;
    /**
     * Cached pixel width, where 0 means not measured yet, so empty text is measured again on every
     * getWidth call.
     */
    private int width = 0;

    public ColoredText(String text) {
        color = 0xFFFFFF;
        chars = text.toCharArray();
    }

    public ColoredText(int color, String text) {
        this.color = color;
        chars = text.toCharArray();
    }

    public ColoredText(int color, int shadowColor, char[] chars) {
        this.color = color;
        this.shadowColor = shadowColor;
        // Stores the caller's array itself, so later changes to that array show up in this text.
        this.chars = chars;
    }

    public final int getColor() {
        return color;
    }

    public final int getShadowColor() {
        return shadowColor;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final char[] getChars() {
        return this.chars;
    }

    public final String getText() {
        return new String(chars);
    }

    public final void setText(String s) {
        chars = s.toCharArray();
        width = 0;
    }

    public final int getWidth() {
        if (width == 0) {
            width = GameGraphics.getFont().charsWidth(chars, 0, chars.length);
        }
        return width;
    }

    public final String toString() {
        return new String(chars);
    }
}
