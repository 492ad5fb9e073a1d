/*
 * Shows the smiley sheet as a grid six wide and appends the chosen smiley to the message text box
 * as "#" followed by its index. Each 16-pixel-wide frame of smileyIcons is one smiley, so the
 * count is the image width shifted right by 4. The arrow keys change column and row and recompute
 * selectedSmiley as column + 6 * row. The picker hooks into MainMenuScreen when that is active and
 * otherwise into the previous screen, and onActionB and onActionC undo this in the same way.
 */
package app.ui;

import app.screen2.MainMenuScreen;

import core.GameScreen;
import core.MainCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

public final class SmileyPicker extends GameScreen {
	private static int selectedSmiley;
	private static int column;
	private static int row;
	private static TextBox textBox;
	private static SmileyPicker instance = new SmileyPicker();

	public static void open(TextBox textBox) {
		SmileyPicker.textBox = textBox;
		if (MainMenuScreen.isActive()) {
			instance.setParent(MainMenuScreen.getCurrent());
			MainMenuScreen.setCurrent(instance);
		} else {
			instance.rememberCurrent();
			instance.activate();
		}
	}

	public final void onLeftKey() {
		if (getState() == 3) {
			return;
		}

		// Left and up stop at the edge instead of wrapping.
		if (column > 0) {
			column--;
		}

		selectedSmiley = column + 6 * row;
	}

	public final void onRightKey() {
		if (getState() == 4) {
			return;
		}

		++column;
		// Wraps to the first column at the end of a row or past the last smiley: with 20 smileys,
		// row 3 column 2 gives index 20, so column resets to 0.
		if (column >= 6 || column + 6 * row >= smileyIcons.getWidth() >> 4) {
			column = 0;
		}

		selectedSmiley = column + 6 * row;
	}

	public final void onUpKey() {
		if (getState() == 1) {
			return;
		}

		if (row > 0) {
			row--;
		}

		selectedSmiley = column + 6 * row;
	}

	public final void onDownKey() {
		if (getState() == 2) {
			return;
		}

		row++;
		// Wraps to the top row when the cell below is empty: with 20 smileys at column 3, row 3
		// gives 21, so row returns to 0.
		if (column + 6 * row >= smileyIcons.getWidth() >> 4) {
			row = 0;
		}

		selectedSmiley = column + 6 * row;
	}

	public final void onActionC() {
		// Shows the text box again and detaches the picker the same way open attached it.
		MainCanvas.showDisplayable(textBox);
		if (MainMenuScreen.isActive()) {
			MainMenuScreen.setCurrent(instance.getParent());
		} else {
			instance.restoreParent();
		}
	}

	public final void onActionB() {
		String smiley = "#" + selectedSmiley;
		String text = textBox.getString();
		// The code is added only if it fits: with a maximum of 40 and 38 characters typed, "#12"
		// is skipped, though the picker still closes.
		if (textBox.getMaxSize() - text.length() >= smiley.length()) {
			textBox.setString(textBox.getString() + smiley);
		}

		MainCanvas.showDisplayable(textBox);
		if (MainMenuScreen.isActive()) {
			MainMenuScreen.setCurrent(instance.getParent());
		} else {
			instance.restoreParent();
		}
	}

	public final void update() {
		drawPanelBlue(0, 0, screenWidth, screenHeight);
		drawPanelDark(7, 7, 226, 272);
		drawFooter("", "Включить", "Отмена");
		int index = 0;

		// smileys are 16x16 frames laid out side by side in one image
		for (int y = 20; y < 270; y += 30) {
			for (int x = 20; x < 200; x += 35) {
				// Stops once every frame is drawn; the loops allow up to 6 columns by 9 rows.
				if (index >= (smileyIcons.getWidth() >> 4)) {
					return;
				}

				if (index == selectedSmiley) {
					// The selected smiley is drawn one pixel lower or higher depending on the
					// blink phase, so it bobs, and it gets a bar underneath.
					if (MainCanvas.isBlinkOn()) {
						drawImageRegion(smileyIcons, index << 4, 0, 16, 16, Sprite.TRANS_NONE, x, y + 1, Graphics.TOP | Graphics.LEFT);
					} else {
						drawImageRegion(smileyIcons, index << 4, 0, 16, 16, Sprite.TRANS_NONE, x, y - 1, Graphics.TOP | Graphics.LEFT);
					}
					fillRect(x + 2, y + 18, 12, 4, 16777215);
					fillRect(x + 3, y + 19, 10, 2, 6736896);
				} else {
					drawImageRegion(smileyIcons, index << 4, 0, 16, 16, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
				}

				index++;
			}
		}
	}

	public final void onPointerPressed(int x, int y) {
		handleTouchPress(x, y);
	}

	public final void onPointerReleased(int x, int y) {
		handleTouchRelease(x, y);
	}
}
