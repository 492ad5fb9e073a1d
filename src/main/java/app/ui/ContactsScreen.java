/*
 * Lists up to 32 chat entries for one of five tabs, newest first, and sends outgoing chat text.
 * addEntry moves head back one slot before writing, so (head + selected) % 32 with selected 0 is
 * the newest entry, and once 32 are held the oldest slot is overwritten. Text from MessageEditor
 * is parked through setPending in static fields shared by every instance. commitPending later
 * chooses a packet by mode, writes the text, and clears those fields.
 */
package app.ui;

import app.catalog.WaitScreen;
import app.io.PacketBuffer;
import app.screen2.CharacterScreen;
import chat.ChatCommands;

import core.ColoredText;
import core.GameScreen;
import core.Reward;
import core.TextLayout;

import javax.microedition.lcdui.Graphics;

public final class ContactsScreen extends GameScreen {

	/**
	 * Indexed by tab, in the same order as the kinds 0 to 4 that onActionB passes to
	 * MessageEditor.open.
	 */
	private static String[] tabNames = {
		"В настоящее время", "Мир", "Игроки", "GM", "Клан"
	};

	/**
	 * Pending message state, shared across all instances; mode holds the editor kind chosen when
	 * MessageEditor was opened.
	 */
	private static int mode = 0;
	private static String pendingText = null;
	private static String pendingTarget = null;
	private int tab;
	private Reward[] senders = new Reward[32];
	private TextLayout[] texts = new TextLayout[32];
	private int selected = 0;
	private int head = 0;
	private int count = 0;

	public ContactsScreen(int tabIndex) {
		tab = tabIndex;
	}

	// newest entries are inserted in front of the ring buffer
	public final void addEntry(Reward entry, TextLayout layout) {
		// Example: head 0 wraps to 31, so the first entry lands in slot 31 and (head + 0) % 32
		// still finds it.
		head--;
		if (head < 0) {
			head = 31;
		}

		senders[head] = entry;
		texts[head] = layout;
		// count caps at 32; beyond that, the write above reuses the slot of the oldest entry.
		if (count < 32) {
			count++;
		}

		// Each insert moves the selection back to the newest entry.
		selected = 0;
	}

	public final void queueEntry(Reward entry, ColoredText text) {
		// Text is wrapped to 200 pixels, the width of the row background drawn in update.
		addEntry(entry, new TextLayout(text, 200));
	}

	public final void reset() {
		selected = 0;
		rememberCurrent();
		activate();
	}

	public final void onUpKey() {
		if (getState() == 1) {
			return;
		}

		if (selected > 0) {
			selected--;
		}
	}

	public final void onDownKey() {
		if (getState() == 2) {
			return;
		}

		if (selected < count - 1) {
			selected++;
		}
	}

	public final void onActionA() {
		if (count > 0) {
			WaitScreen.begin("Подождите");
			// the selected entry's icon characters are sent through sendFriendRequest while the wait
			// screen shows
			ChatCommands.sendFriendRequest(new String(
				senders[(head + selected) % 32].name.getChars()));
		}
	}

	public final void onActionC() {
		restoreParent();
	}

	public final void onActionB() {
		if (tab == 0) {
			MessageEditor.open("В настоящее время", 0);
		} else if (tab == 1) {
			MessageEditor.open("Мир", 1);
		} else if (tab == 2 && senders[(head + selected) % 32] != null) {
			MessageEditor.open(senders[(head + selected) % 32].name.getText(), 2);
		} else if (tab == 3) {
			MessageEditor.open("GM", 3);
		} else if (tab == 4) {
			MessageEditor.open("Клан", 4);
		}

	}

	public final void update() {
		drawPanelBlue(0, 0, screenWidth, screenHeight);
		drawPanelDark(7, 7, 226, 272);
		drawPanelWhite(32, 14, 178, 28);
		drawShadowedText(tabNames[tab], 120, 28 - getFontHalfHeight(), Graphics.HCENTER | Graphics.TOP, 0xFFFF00);

		// Drawing starts at the selected row, so entries above it are not shown; rows stop when
		// the next one would pass y 278.
		int row = selected;
		int slot;

		for (int y = 50; row < count
			&& y + getFontHeight() < 278; row++) {
			slot = (head + row) % 32;
			if (row == selected) {
				fillRect(20, y + getFontHalfHeight() / 2, 200, getFontHalfHeight(), 65280);
			} else {
				fillRect(20, y + getFontHalfHeight() / 2, 200, getFontHalfHeight(), 10066329);
			}

			senders[slot].draw(20, y + getFontHalfHeight());
			y += (getFontHeight() + 2);
			// The height returned by drawWrapped moves y past the wrapped text, so each entry
			// takes as many lines as it needs.
			y += texts[slot].drawWrapped(20, y, 0, 278);
		}

		fillRect(228, 50, 3, 200, 13421772);
		fillRect(229, 50, 1, 198, 0);

		int scrollY = 0;
		if (count > 1) {
			// The division happens first: with 4 entries the step is 200 / 3 = 66, so selected 3
			// puts the thumb at 198; with 7 entries the step is 33, and the last entry also lands
			// at 198.
			scrollY = 200 / (count - 1) * selected;
		}

		fillRect(227, scrollY + 50, 5, 15, 16777215);
		fillRect(228, scrollY + 51, 3, 13, 16711680);

		if (count > 0) {
			drawFooter("Доб. в друзья", "Утвержд.", "Отмена");
		} else {
			drawFooter("", "Утвержд.", "Отмена");
		}

	}

	public static void setPending(int mode, String target, String text) {
		ContactsScreen.mode = mode;
		pendingTarget = target;
		pendingText = text;
	}

	public static void commitPending() {
		// Does nothing when no text is pending.
		if (pendingText != null) {
			// Modes do not map straight to the packet's second argument: mode 1 uses 0, mode 0
			// uses 1, mode 2 uses 2, mode 3 uses 6 and mode 4 uses 7.
			if (mode == 1) {
				ChatCommands.beginPacket((byte) 1, 0).writeUtf16(pendingText);
				ChatCommands.endPacket();
			} else if (mode == 0) {
				ChatCommands.beginPacket((byte) 1, 1).writeUtf16(pendingText);
				ChatCommands.endPacket();
			} else if (mode == 2) {
				PacketBuffer packet = ChatCommands.beginPacket((byte) 1, 2);
				// Only mode 2 writes a target name, and it comes before the text.
				packet.writeUtf16(pendingTarget);
				packet.writeUtf16(pendingText);
				ChatCommands.endPacket();

				// private messages are also echoed into privateChat under the player's own entry
				CharacterScreen.privateChat.queueEntry(CharacterScreen.getAvatar().getInfo(), new ColoredText(pendingText));
			} else if (mode == 3) {
				ChatCommands.beginPacket((byte) 1, 6).writeUtf16(pendingText);
				ChatCommands.endPacket();
			} else if (mode == 4) {
				ChatCommands.beginPacket((byte) 1, 7).writeUtf16(pendingText);
				ChatCommands.endPacket();
			}

			// Clearing both fields makes another call do nothing until setPending runs again.
			pendingText = null;
			pendingTarget = null;
		}
	}

	public final void onPointerPressed(int x, int y) {
		handleTouchPress(x, y);
	}

	public final void onPointerReleased(int x, int y) {
		handleTouchRelease(x, y);
	}
}
