package core;

public final class MessageBubble {
    private TextLayout text;
    private int offset;
    private int remaining;  // number of times to display
    private int index = -1;
    private int fullWidth = 240;  // width of the text
    private int boxWidth = 240;

    /**
     * Always three passes, scrolling from offset 0; x is not read.
     */
    public final void start(TextLayout layout, int x) {
        text = layout;
        remaining = 3;
        offset = 0;
        fullWidth = layout.getTotalWidth();
    }

    public final void tick() {
        // One pass lasts until the text has crossed the content plus the box. With 240 and 240 the
        // cycle is 480, so at 2 px a tick a pass takes 241 ticks.
        int cycle = fullWidth + boxWidth;
        if (remaining > 0) {
            offset += 2;
            if (offset > cycle) {
                offset = 0;
                remaining--;
                if (remaining == 0) {
                    // Cleared only after the last pass; draw returns before using text once
                    // remaining is 0.
                    text = null;
                    index = -1;
                }
            }
        }
    }

    public final int getIndex() {
        return index;
    }

    public final boolean draw(int x, int y, int width, int height, boolean highlight) {
        if (remaining == 0) {
            return false;
        }
        // Stored so the next tick's cycle length matches the box actually drawn.
        boxWidth = width;
        if (fullWidth > 0) {
            GameGraphics.drawRect(x + 1, y + 1, width + 2, height + 2, 0);
            GameGraphics.drawRect(x, y, width + 2, height + 2, 0xFF9900);
            x += 2;
            y += 2;
            GameGraphics.fillRect(x, y, width, height, 0x333333);
        }
        GameGraphics.setClipRect(x, y, width, height);
        // scrolls the text from right to left within the box
        text.drawSegments(x + width - offset, y + (height - GameGraphics.getFontHeight()) / 2, x, x + width, false);
        GameGraphics.resetClip();
        index = text.getCursor();
        return true;
    }
}
