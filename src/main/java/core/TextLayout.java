/*
 * Breaks a coloured text into a linked chain of TextLine segments, either text runs or 16-px
 * smiley icons, wrapped to a pixel width, and draws them. A segment's wrapped flag marks the end
 * of a visual line, so one line can span several segments, such as text, an icon, then more text.
 * drawWrapped draws lines downward from a chosen start line within a bottom limit. drawSegments
 * lays all segments on one row for horizontal scrolling. Both reuse lastLine as their walk
 * pointer, so after any draw it no longer marks the chain's tail.
 */
package core;

public final class TextLayout {

    private int color = 0;
    private TextLine firstLine = null;
    private TextLine lastLine = null;
    /**
     * Counts visual lines: each newline, each wrap and the final line add one.
     */
    private int lineCount = 0;
    private int maxLineWidth = 0;
    /**
     * Stays -1 until drawSegments, with drawAll false, meets an icon segment; it then holds that
     * icon's index.
     */
    private int cursor = -1;

    public TextLayout(final ColoredText text, final int width) {
        this.color = text.getColor();

        final char[] chars = text.getChars();
        int lineStart = 0;
        // totalWidth is the width used so far on the current visual line, icons included, and
        // decides wrapping; lineWidth covers only the current text run and becomes that segment's
        // width.
        int totalWidth = 0;
        int lineWidth = 0;

        for (int index = 0; index < chars.length; index++) {
            // A newline closes the run as wrapped even when it is empty, so a blank line still
            // takes a line.
            if (chars[index] == '\n') {
                addLine(chars, lineStart, index, lineWidth, true);
                lineWidth = 0;
                this.lineCount++;
                lineStart = index + 1;

                if (this.maxLineWidth < totalWidth) {
                    this.maxLineWidth = totalWidth;
                }

                totalWidth = 0;

            } else if (chars[index] == '#') {
                // '#' followed by up to two digits inserts an icon
                addLine(chars, lineStart, index, lineWidth, false);

                // The text before '#' was just closed without a wrap mark, and only if non-empty,
                // so the icon continues the same visual line.
                lineWidth = 0;
                final int iconStart = index;
                int iconIndex = 0;
                index++;

                // At most two digits are taken. For example, "#123" reads icon 12 and leaves '3'
                // as text. A non-digit ends the number early, and a bare '#' gives icon 0.
                while (index < chars.length && index - iconStart < 3) {
                    final int digit;
                    if ((digit = chars[index] - 48) < 0 || digit >= 10) {
                        break;
                    }

                    iconIndex = iconIndex * 10 + digit;
                    index++;
                }

                // lineStart moves past the digits, and index steps back one so the loop's
                // increment lands on the first character after them.
                lineStart = index--;
                // Only indexes below the strip width divided by 16 become icons; an out-of-range
                // number is dropped, but its '#' and digits are still skipped.
                if (iconIndex < GameScreen.smileyIcons.getWidth() >> 4) {
                    final TextLine icon = new TextLine(iconIndex, false);

                    if (totalWidth + icon.lineWidth <= width) {
                        totalWidth += icon.lineWidth;

                    } else {
                        // An icon that does not fit marks the previous segment as the line end and
                        // starts the next line with the icon's 16 px.
                        this.lastLine.wrapped = true;

                        if (this.maxLineWidth < totalWidth) {
                            this.maxLineWidth = totalWidth;
                        }

                        totalWidth = icon.lineWidth;
                        this.lineCount++;
                    }

                    if (this.firstLine == null) {
                        this.firstLine = icon;
                        this.lastLine = this.firstLine;
                    } else {
                        this.lastLine.next = icon;
                        this.lastLine = icon;
                    }
                }

            } else {
                // A character that would pass width closes the run as wrapped and opens the next
                // run. For example, with width 50 and 8-px characters, six fit (48 px), and the
                // seventh starts a new line with 8 px.
                final int charWidth;
                if ((totalWidth + (charWidth = GameGraphics.getFont().charWidth(
                        chars[index]))) <= width) {
                    lineWidth += charWidth;
                    totalWidth += charWidth;
                } else {
                    addLine(chars, lineStart, index, lineWidth, true);
                    this.lineCount++;
                    lineStart = index;

                    if (this.maxLineWidth < totalWidth) {
                        this.maxLineWidth = totalWidth;
                    }

                    totalWidth = charWidth;
                    lineWidth = charWidth;
                }
            }
        }

        // The final run is added as wrapped even when empty, so the chain always ends with a line
        // end.
        addLine(chars, lineStart, chars.length, lineWidth, true);
        if (this.maxLineWidth < totalWidth) {
            this.maxLineWidth = totalWidth;
        }

        this.lineCount++;
    }

    public final int getLineCount() {
        return lineCount;
    }

    public final int getMaxLineWidth() {
        return maxLineWidth;
    }

    public final int getCursor() {
        return cursor;
    }

    private void addLine(final char[] chars, final int start, final int end, final int width, final boolean wrapped) {
        // Empty runs are kept only when they end a line; an empty run before an icon is skipped.
        if (end > start || wrapped) {
            final char[] part;
            System.arraycopy(chars, start, part = new char[end - start], 0, part.length);

            final TextLine line = new TextLine(part, width, wrapped);

            if (this.firstLine == null) {
                this.firstLine = line;
                this.lastLine = this.firstLine;
            } else {
                this.lastLine.next = line;
                this.lastLine = line;
            }
        }
    }

    /**
     * Skips visual lines before lineIndex and draws later ones, placing segments side by side and
     * moving down font height plus 1 px at each line end. height is a bottom y, not a height
     * relative to y. It stops before a line whose bottom would pass height and returns the pixels
     * drawn. For example, with a 12-px font, y 0 and height 40, lines go at 0, 13 and 26, and it
     * returns 39.
     */
    public final int drawWrapped(final int x, final int y, final int lineIndex, final int height) {
        this.lastLine = this.firstLine;

        int lineWidth = 0;
        int index = 0;

        int currentY = y;
        while (this.lastLine != null) {
            if (currentY + GameGraphics.getFontHeight() > height) {
                return currentY - y;
            }

            if (index >= lineIndex) {
                this.lastLine.draw(x + lineWidth, currentY, this.color);
                lineWidth += this.lastLine.lineWidth;

                // A visual line ends at a wrapped segment or at the chain's last segment.
                if (this.lastLine.wrapped || this.lastLine.next == null) {
                    currentY += GameGraphics.getFontHeight() + 1;
                    lineWidth = 0;
                    index++;
                }

            } else if (this.lastLine.wrapped || this.lastLine.next == null) {
                index++;
            }

            this.lastLine = this.lastLine.next;
        }

        return currentY - y;
    }

    /**
     * Sums every segment's width: the width of the whole text laid on one row.
     */
    public final int getTotalWidth() {
        TextLine line = this.firstLine;
        int totalWidth = 0;

        while (line != null) {
            totalWidth += line.lineWidth;
            line = line.next;
        }

        return totalWidth;
    }

    /**
     * Lays segments on one row from startX, draws only those overlapping minX..maxX, and returns
     * the row's width. With drawAll false, icon segments are neither drawn nor counted, and the
     * last one met sets cursor.
     */
    public final int drawSegments(final int startX, final int y, final int minX, final int maxX, final boolean drawAll) {
        this.lastLine = this.firstLine;

        int currentX = 0;
        while (this.lastLine != null) {
            if (drawAll) {

                // For example, with startX -30 and minX 0, a 20-px segment at offset 0 spans
                // -30..-10 and is skipped.
                if (startX + currentX + this.lastLine.lineWidth > minX && startX + currentX < maxX) {
                    this.lastLine.draw(startX + currentX, y, this.color);
                }

                currentX += this.lastLine.lineWidth;
            } else if (this.lastLine.kind == 0) {

                if (startX + currentX + this.lastLine.lineWidth > minX && startX + currentX < maxX) {
                    this.lastLine.draw(startX + currentX, y, this.color);
                }

                currentX += this.lastLine.lineWidth;
            } else {
                this.cursor = ((Integer) this.lastLine.content).intValue();
            }

            this.lastLine = this.lastLine.next;
        }

        return currentX;
    }
}
