/*
 * Static drawing layer that works through one MIDP Graphics object kept between calls. beginFrame
 * stores that object, clears it, and sets the clip and the font. Every later call draws through it
 * after adding the origin offset to its coordinates. The text helpers can first draw a one-pixel
 * shadow down and to the right, controlled by a shared flag. Two number routines draw integers
 * from a 16-frame strip image and share one scratch buffer. beginFrame must run before any other
 * drawing call.
 */
package core;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing helpers for the tile-based game view. All coordinates are
 * screen-space with an internal {@code [0..239] × [0..319]} viewport.
 */
public class GameGraphics {
	/**
	 * Offset added to every drawing coordinate; nothing in this class changes it from 0, so
	 * coordinates pass through unchanged.
	 */
	private static int originX = 0;
	private static int originY = 0;
	/**
	 * Logical screen size, used as the clip rectangle by beginFrame and resetClip; it is public
	 * and non-final, so other code can change it before the next frame.
	 */
	public static int  screenWidth = 240;
	public static int  screenHeight = 320;
	/**
	 * Set by beginFrame; every drawing method dereferences it, so none may run before the first
	 * beginFrame call.
	 */
	private static Graphics graphics = null;
	private static final Font font;
	private static int fontHeight;
	private static int fontHalfHeight;
	/**
	 * Scratch space for the number routines: digits are stored least significant first, then at
	 * most one sign frame. Sixteen slots hold the ten digits of an int plus that frame.
	 */
	private static int[] digitBuffer;
	/**
	 * When false, every shadowed helper draws only the main text.
	 */
	private static boolean shadowEnabled = true;

	/**
	 * Clears the whole current clip area to black before narrowing the clip to the logical screen,
	 * so anything outside 240 by 320 is blanked once per frame rather than left stale.
	 */
	public static void beginFrame(Graphics g) {
		graphics = g;
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
	}

	/**
	 * The position is shifted by the origin, as in the drawing calls; width and height are not.
	 */
	public static void setClipRect(int x, int y, int w, int hgt) {
		graphics.setClip(x + originX, y + originY, w, hgt);
	}

	public static void setShadowEnabled(boolean enabled) {
		shadowEnabled = enabled;
	}

	public static void resetClip() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public static Font getFont() {
		return font;
	}

	public static int getFontHeight() {
		return fontHeight;
	}

	public static int getFontHalfHeight() {
		return fontHalfHeight;
	}

	/** Draws text with its own embedded colour (text is already {@code char[]}). */
	public static void drawLabel(ColoredText label, int x, int y, int anchor) {
		drawShadowedChars(label.getChars(), x, y, anchor, label.getColor(), label.getShadowColor());
	}

	public static void drawLabelColored(ColoredText label, int x, int y, int anchor, int color) {
		drawShadowedChars(label.getChars(), x, y, anchor, color, label.getShadowColor());
	}

	public static void drawPlainLabel(ColoredText label, int x, int y, int anchor, int color) {
		drawChars(label.getChars(), x, y, anchor, color);
	}

	/** Uses the label's embedded colour. */
	public static void drawLabelInColor(ColoredText label, int x, int y, int anchor) {
		drawChars(label.getChars(), x, y, anchor, label.getColor());
	}

	/**
	 * The shadow is always black here, unlike drawShadowedChars, which takes a shadow colour.
	 */
	public static void drawShadowedText(String s, int x, int y, int anchor, int color) {
		int sx = x + originX;
		int sy = y + originY;

		if (shadowEnabled) {
			graphics.setColor(0);
			graphics.drawString(s, sx + 1, sy + 1, anchor);
		}

		graphics.setColor(color);
		graphics.drawString(s, sx, sy, anchor);
	}
	
	/**
	 * The anchor is fixed to TOP | HCENTER, so the text is centred on x with its top at y.
	 */
	public static void drawShadowedTextColored(String s, int x, int y, int extra, int color, int shadowColor) {
		int sx = x + originX;
		int sy = y + originY;

		if (shadowEnabled) {
			graphics.setColor(shadowColor);
			graphics.drawString(s, sx + 1, sy + 1, Graphics.TOP | Graphics.HCENTER);
		}

		graphics.setColor(color);
		graphics.drawString(s, sx, sy, Graphics.TOP | Graphics.HCENTER);
	}

	public static void drawText(String s, int x, int y, int anchor, int color) {
		int sx = x + originX;
		int sy = y + originY;
		graphics.setColor(color);
		graphics.drawString(s, sx, sy, anchor);
	}

	public static void drawChar(char c, int x, int y, int anchor, int color) {
		int sx = x + originX;
		int sy = y + originY;
		graphics.setColor(color);
		graphics.drawChar(c, sx, sy, anchor);
	}

	public static void drawChars(char[] chars, int x, int y, int anchor, int color) {
		int sx = x + originX;
		int sy = y + originY;
		graphics.setColor(color);
		graphics.drawChars(chars, 0, chars.length, sx, sy, anchor);
	}

	public static void drawShadowedChars(char[] chars, int x, int y, int anchor, int color, int shadowColor) {
		int sx = x + originX;
		int sy = y + originY;

		// The shadow goes first so the main colour overdraws it, leaving only the one-pixel offset
		// edge visible.
		if (shadowEnabled) {
			graphics.setColor(shadowColor);
			graphics.drawChars(chars, 0, chars.length, sx + 1, sy + 1, anchor);
		}

		graphics.setColor(color);
		graphics.drawChars(chars, 0, chars.length, sx, sy, anchor);
	}

	public static void drawImage(Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x + originX, y + originY, anchor);
	}

	/** Draws the {@code srcW×srcH} sub-rect starting at column {@code xSrc}, row 0 of {@code image}; {@code ySrc} is ignored. */
	public static void drawImageRegion(Image image, int xSrc, int ySrc, int srcW, int srcH,
			int transform, int x, int y, int anchor) {
		graphics.drawRegion(image, xSrc, 0, srcW, srcH, transform,
				x + originX, y + originY, anchor);
	}

	public static void drawRect(int x, int y, int w, int hgt, int c) {
		int sx = x + originX;
		int sy = y + originY;
		graphics.setColor(c);
		graphics.drawRect(sx, sy, w, hgt);
	}

	public static void fillRect(int x, int y, int w, int hgt, int c) {
		int sx = x + originX;
		int sy = y + originY;
		graphics.setColor(c);
		graphics.fillRect(sx, sy, w, hgt);
	}

	/**
	 * Fills the full rectangle with c2, then an inset rectangle with c1, leaving a one-pixel c2
	 * border; for w = 10 the inner fill is 8 wide and starts one pixel in.
	 */
	public static void drawFramedRect(int x, int y, int w, int hgt, int c0, int c1, int c2) {
		int sx = x + originX;
		int sy = y + originY;
		graphics.setColor(c2);
		graphics.fillRect(sx, sy, w, hgt);
		graphics.setColor(c1);
		graphics.fillRect(sx + 1, sy + 1, w - 2, hgt - 2);
	}

	public static void fillRoundedRect(int x, int y, int w, int hgt, int r, int arc, int color) {
		int sx = x + originX;
		int sy = y + originY;
		graphics.setColor(color);
		graphics.fillRoundRect(sx, sy, w, hgt, r, arc);
	}

	/**
	 * Fills the ellipse inscribed in the given box, which is a circle only when w equals hgt.
	 */
	public static void fillCircle(int x, int y, int w, int hgt, int color) {
		int sx = x + originX;
		int sy = y + originY;
		graphics.setColor(color);
		graphics.fillArc(sx, sy, w, hgt, 0, 360);
	}

	/** Assumes 16 frames packed horizontally in {@code image}; draws one of them with the given anchor. */
	public static void drawSpriteCell(int x, int y, Image image, int frame, int anchor) {
		// Frame width is the image width divided by 16; a 320-wide strip gives 20-pixel frames,
		// and frame 3 starts at x = 60.
		int cellWidth = image.getWidth() >> 4;
		drawImageRegion(image, cellWidth * frame, 0, cellWidth, image.getHeight(), Sprite.TRANS_NONE, x, y, anchor);
	}

	/**
	 * Draws a signed integer centred on {@code cx} using a sprite strip whose
	 * frames 0-9 are digits; frame 10 is drawn before negative values and
	 * frame 11 before all others.
	 *
	 * <p>The cell stride is {@code (imageWidth / 16) + 1}, one pixel wider
	 * than the frame that is drawn.
	 */
	public static void drawNumberCentered(int cx, int y, Image numbers, int value, int unused) {
		// The stride adds a one-pixel gap: a 160-wide strip gives 10-pixel frames placed 11 pixels
		// apart.
		int cellWidth = (numbers.getWidth() >> 4) + 1;
		int height = numbers.getHeight();

		int digitCount = 0;
		boolean negative = false;

		if (value < 0) {
			value = -value;
			negative = true;
		}

		// Zero needs an explicit digit because the loop below would store none.
		if (value == 0) {
			digitBuffer[digitCount++] = 0;
		} else {
			// Digits are stored least significant first, so the draw loop walks the buffer
			// backwards.
			while (value > 0) {
				int digit = value % 10;
				value /= 10;
				digitBuffer[digitCount++] = digit;
			}
		}

		if (negative) {
			digitBuffer[digitCount++] = 10;
		} else {
			digitBuffer[digitCount++] = 11;
		}

		// With stride 11, value -42 stores 2, 4 and then 10. The three cells span 33 pixels, so
		// drawing starts at cx - 16 and shows the sign frame, 4, 2 from left to right.
		int x = cx - (digitCount * cellWidth) / 2;

		for (int i = digitCount - 1; i >= 0; --i) {
			// The source x uses the frame width without the gap, so frame 4 of a 160-wide strip
			// starts at 40; anchor 0 places each cell by its top-left corner.
			drawImageRegion(numbers, digitBuffer[i] * (cellWidth - 1), 0, cellWidth - 1, height, Sprite.TRANS_NONE, x, y, 0);
			x += cellWidth;
		}
	}

	/**
	 * Same stride as {@link #drawNumberCentered}, without a frame before
	 * non-negative values, and positioned by {@code align}: TOP | RIGHT ends at
	 * {@code x}, TOP | HCENTER centres on {@code x}, anything else starts at {@code x}.
	 */
	public static void drawNumberAligned(int x, int y, Image numbers, int value, int align) {
		int cellWidth = (numbers.getWidth() >> 4) + 1;
		int height = numbers.getHeight();

		int digitCount = 0;
		boolean isNegative = false;

		if (value < 0) {
			value = -value;
			isNegative = true;
		}

		if (value == 0) {
			digitBuffer[digitCount++] = 0;
		} else {
			while (value > 0) {
				int digit = value % 10;
				value /= 10;
				digitBuffer[digitCount++] = digit;
			}
		}

		if (isNegative) {
			digitBuffer[digitCount++] = 10;
		}

		// With stride 11, value 305 fills three cells, so TOP | RIGHT starts at x - 33 and TOP |
		// HCENTER at x - 16.
		if (align == (Graphics.TOP | Graphics.RIGHT)) {
			x -= digitCount * cellWidth;
		} else if (align == (Graphics.TOP | Graphics.HCENTER)) {
			x -= (digitCount * cellWidth) / 2;
		}

		for (int i = digitCount - 1; i >= 0; --i) {
			drawImageRegion(numbers, digitBuffer[i] * (cellWidth - 1), 0, cellWidth - 1, height, Sprite.TRANS_NONE, x, y, 0);
			x += cellWidth;
		}
	}

	static {
		// The system font is resolved once at class load, and its height and half height are
		// cached for layout callers.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
		fontHalfHeight = fontHeight / 2;
		digitBuffer = new int[16];
	}
}
