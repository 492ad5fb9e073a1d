/*
 * Builds a map item from a packet and draws it either as an icon with a caption or, for kind 3, as
 * a scrolling speech bubble. The constructor reads its fields in a fixed order, and a nested list
 * screen may follow them. Screens pushed with addChild stack on top of that screen, and
 * getActiveChild returns the topmost one.
 */
package core;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.io.PacketBuffer;
import app.menu.PagedListScreen;

public final class LabelItem extends GridActor {
    private Image icon;
    private ColoredText label;
    private int kind;
    private PagedListScreen child = null;
    private PagedListScreen[] children = new PagedListScreen[0];
    /**
     * Pixels the bubble text has scrolled left, advanced once per drawAt call.
     */
    private int scrollOffset;

    private static Image indicatorImage;

    public LabelItem(PacketBuffer in) {
        label = in.readMessage();
        kind = in.readByte();
        int subType = in.readByte() & 0xff;
        // An int and two bytes form the id given to assignId; the reads must stay in packet order.
        assignId(in.readInt(), in.readByte(), in.readByte());
        if (kind != 3) {
            icon = ResourceLoader.loadImage(kind, subType);
        }
        // A flag byte of 1 means a list screen is encoded next and is read from the same buffer.
        if (in.readByte() == 1) {
            child = new PagedListScreen(in, this);
        }
    }

    public final int getKind() {
        return kind;
    }

    /**
     * Works as a stack: null pops the last screen (no effect when empty) and any other screen is
     * pushed on top, copying the array each time.
     */
    public final void addChild(PagedListScreen screen) {
        if (screen == null) {
            if (children.length > 0) {
                PagedListScreen[] arr = new PagedListScreen[children.length - 1];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = children[i];
                }
                children = arr;
                return;
            }
            return;
        }
        PagedListScreen[] arr = new PagedListScreen[children.length + 1];
        for (int i = 0; i < children.length; i++) {
            arr[i] = children[i];
        }
        children = arr;
        children[arr.length - 1] = screen;
    }

    public final PagedListScreen getActiveChild() {
        if (children.length > 0) {
            return children[children.length - 1];
        }
        return child;
    }

    public final ColoredText getLabel() {
        return label;
    }

    public final Image getIcon() {
        return icon;
    }

    public final void drawAt(int x, int y) {
        if (kind != 3) {
            if (icon != null) {
                GameGraphics.drawImage(icon, x, y - icon.getHeight(), Graphics.TOP | Graphics.HCENTER);
            } else {
                GameGraphics.fillRect(x - 8, y - 32, 16, 32, 0);
            }
            if (label != null) {
                GameGraphics.drawLabel(label, x, y, Graphics.TOP | Graphics.HCENTER);
            }

            if (children.length > 0) {
                // Loaded on the first draw that needs it, and that frame returns without drawing
                // it; after an IOException it stays null and loading is tried again on the next
                // frame.
                if (indicatorImage == null) {
                    try {
                        indicatorImage = Image.createImage("/i.png");
                        return;
                    } catch (IOException e) {
                        return;
                    }
                }
                // Drawn 14 pixels above the icon top (a 32 pixel icon is assumed when there is
                // none) and only on blink-on frames, so it flashes.
                if (MainCanvas.isBlinkOn()) {
                    int iconHeight = icon != null ? icon.getHeight() : 32;
                    GameGraphics.drawImage(indicatorImage, x, y - iconHeight - 14, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
            }
        } else {
            // speech bubble; text wider than the box scrolls
            GameGraphics.drawRect(x - 40, y - 20, 80, 22, 0);
            GameGraphics.drawRect(x - 40 - 1, y - 20 - 1, 80, 22, 16750848);
            GameGraphics.fillRect(x - 40 + 1, y - 20 + 1, 78, 20, 6710886);
            GameGraphics.setClipRect(x - 40 + 1, y - 20 + 1, 78, 20);
            if (label.getWidth() < 64) {
                GameGraphics.drawLabelInColor(label, x, y - 10 - GameGraphics.getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER);
            } else {
                // Text starts at the box's right edge and moves one pixel left per draw; for a
                // width of 100 the offset runs from 0 to 180, where the text ends at x-40, the
                // box's left edge, and then restarts.
                if (scrollOffset < label.getWidth() + 80) {
                    scrollOffset++;
                } else {
                    scrollOffset = 0;
                }
                GameGraphics.drawLabelInColor(label, x + 40 - scrollOffset, y - 10 - GameGraphics.getFontHalfHeight(), Graphics.TOP | Graphics.LEFT);
            }
            // Undoes the bubble clip so later drawing is not cut to the box.
            GameGraphics.resetClip();
            return;
        }
    }

    public final void showBubble(TextLayout text) {
    }
}
