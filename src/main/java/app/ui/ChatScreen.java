/*
 * Holds up to 16 incoming messages in a fixed ring buffer and shows the one at head in the lower
 * half of the screen, with its text wrapped into a bubble that can scroll. addMessage writes at
 * (head + count) % 16, while onActionA, onActionC and dropCurrent take from head and reset the
 * scroll, so messages are read in arrival order. When all 16 slots are taken, the entry's id is
 * sent in a packet instead of being stored. messages and bubbles share indices, and a null
 * messages[head] is how the screen tells that there is nothing to show.
 */
package app.ui;

import app.screen2.CharacterScreen;
import chat.ChatCommands;

import core.ColoredText;
import core.GameScreen;
import core.Reward;
import core.TextLayout;

public final class ChatScreen extends GameScreen {

	// ring buffer of incoming messages
	private Reward[] messages = new Reward[16];
	private TextLayout[] bubbles = new TextLayout[16];

	private int panelWidth = screenWidth;
	private int panelHeight = screenHeight / 2;
	private int messageY = screenHeight / 2;
	/**
	 * lines of text that fit the bubble area, e.g. a panelHeight of 160 and a font height of 14 give
	 * (160 - 80) / 16 = 5
	 */
	private int visibleCount = (panelHeight - 40 - 40) / (getFontHeight() + 2);

	private int count;
	private int head = 0;
	private int scroll = 0;

	public final void addMessage(Reward entry, ColoredText text) {
		if (count < 16) {
			// Example: with head 14 and count 3, the new entry goes to slot (14 + 3) % 16 = 1,
			// wrapping past the end.
			int index = (head + count) % 16;
			messages[index] = entry;
			bubbles[index] = new TextLayout(text, screenWidth - 20);

			count++;
		} else {
			// The entry is not kept here; only its id goes out, through beginPacket with arguments
			// 1 and 3.
			ChatCommands.beginPacket((byte) 1, 3).writeInt(entry.id);
			ChatCommands.endPacket();
		}

		// queued in privateChat whether or not it was kept here
		CharacterScreen.privateChat.queueEntry(entry, text);

	}

	public final void refresh() {
		rememberCurrent();
		activate();
	}

	public final int messageCount() {
		return count;
	}

	public final void onUpKey() {
		if (getState() == 1) {
			return;
		}

		scroll--;
		if (scroll < 0) {
			scroll = 0;
		}
	}

	public final void onDownKey() {
		if (getState() == 2) {
			return;
		}

		// Scrolls only while lines remain below the window: with 8 lines and visibleCount 5,
		// scroll stops at 3.
		if (messages[head] != null && scroll + visibleCount < bubbles[head].getLineCount()) {
			scroll++;
		}
	}

	public final void onActionA() {
		// Never removes the last message, unlike onActionC and dropCurrent, which also drop a
		// single remaining one.
		if (count > 1) {
			messages[head] = null;
			head = (head + 1) % 16;
			count--;
			scroll = 0;
		}
	}

	public final void onActionC() {
		if (count > 0) {
			messages[head] = null;
			head = (head + 1) % 16;
			count--;
			scroll = 0;
		}

		restoreParent();
	}

	public final void dropCurrent() {
		if (count > 0) {
			messages[head] = null;
			head = (head + 1) % 16;
			count--;
			scroll = 0;
		}
	}

	public final void onActionB() {
		if (messages[head] != null) {
			MessageEditor.open(messages[head].name.getText(), 2);
		}
	}

	public final void update() {
		notifyParent();
		drawPanelBlue(0, messageY, panelWidth, panelHeight);
		drawPanelDark(5, messageY + 30, panelWidth - 10, panelHeight - 30 - 40);

		if (messages[head] != null) {

			messages[head].draw(5, messageY + 15);
			bubbles[head].drawWrapped(10, messageY + 35, scroll, messageY + panelHeight - 40);
			// The icon in the footer appears only when more messages wait behind the current one.
			if (count > 1) {
				drawFooter(iconGrid[3], "Ответ", "Оставить");
			} else {
				drawFooter("", "Ответ", "Оставить");
			}

			// Uses the same test as onDownKey, so the arrow shows exactly when scrolling down is
			// possible.
			if (scroll + visibleCount < bubbles[head].getLineCount()) {
				drawDownArrow(screenWidth / 2, messageY + panelHeight - 40 - 6);
			}
		} else if (count > 1) {
			drawFooter(iconGrid[3], "", "Оставить");
		} else {
			drawFooter("", "", "Оставить");
		}

	}

	public final void onPointerPressed(int x, int y) {
		handleTouchPress(x, y);
	}

	public final void onPointerReleased(int x, int y) {
		handleTouchRelease(x, y);
	}

}
