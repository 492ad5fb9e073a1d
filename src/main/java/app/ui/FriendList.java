/*
 * Keeps one shared friend list of 128 slots, with online friends in slots 0 to 63 and offline ones
 * in 64 to 127. The player can browse it, message or remove a friend, or add one by name.
 * loadFriends fills the slots from a packet, sorting by name colour, and setOnline and setOffline
 * move an entry between the halves and recolour it. Navigation walks past empty slots. onChoice is
 * entered twice for each removal: mode 0 handles the action menu and mode 1 the confirmation.
 */
package app.ui;

import app.catalog.ChoiceScreen;
import app.catalog.TextInputScreen;
import app.catalog.TextListScreen;
import app.io.PacketBuffer;
import app.screen2.CharacterScreen;
import chat.ChatCommands;

import core.Drawable;
import core.GameScreen;
import core.Reward;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FriendList extends GameScreen implements Drawable,
	CommandListener {
	/**
	 * The constructor is private, so this is the only instance.
	 */
	public static FriendList instance = new FriendList();

	private static int mode;
	private static int selectedIndex;
	// slots 0-63 hold online friends, 64-127 offline ones
	private static Reward[] friends = new Reward[128];

	private static String[] menuItems = {
		"Жир информации", "Удалить друзей", "Отмена"
	};

	private static String[] confirmItems = {
		"Отмена", "OK"
	};

	private FriendList() {
	}

	public static void refresh() {
		selectedIndex = 0;

		// Selects the first filled slot, or 0 if every slot is empty.
		for (int i = 0; i < friends.length; i++) {
			if (friends[i] != null) {
				selectedIndex = i;
				break;
			}
		}

		instance.rememberCurrent();
		instance.activate();
	}

	public static void loadFriends(PacketBuffer packet) {

		int onlineIndex = 0;
		int offlineIndex = 64;
		// count is a signed byte, so at most 127 entries are read, and a negative value reads
		// none.
		byte count = packet.readByte();

		for (int n = 0; n < count; n++) {
			Reward friend = new Reward(packet);
			// White (16777215) marks an online friend; any other colour goes to the offline half.
			// An entry is still read from the packet when its half is full, but it is dropped.
			if (friend.name.getColor() == 16777215) {
				if (onlineIndex < 64) {
					friends[onlineIndex++] = friend;
				}
			} else {
				if (offlineIndex < friends.length) {
					friends[offlineIndex++] = friend;
				}
			}
		}
	}

	public static void addFriend(Reward friend) {
		// Takes the first null slot whatever the friend's state, which puts the friend in the
		// online half while that half has room; when all slots are full the friend is not added.
		for (int i = 0; i < friends.length; i++) {
			if (friends[i] == null) {
				friends[i] = friend;
				return;
			}
		}
	}

	public static void setOnline(int id) {
		// The entry is recoloured before free room is looked for, so with no empty online slot it
		// stays in the offline half but is drawn as online.
		for (int index = 64; index < 128; index++) {
			if (friends[index] != null && friends[index].id == id) {
				friends[index].name.setColor(16777215);

				for (int target = 0; target < 64; target++) {
					if (friends[target] == null) {
						friends[target] = friends[index];
						friends[index] = null;
						return;
					}
				}
			}
		}
	}

	public static void setOffline(int id) {
		for (int index = 0; index < 64; index++) {
			if (friends[index] != null && friends[index].id == id) {
				// Same as setOnline in reverse, with grey (6710886) marking offline.
				friends[index].name.setColor(6710886);

				for (int target = 64; target < 128; target++) {
					if (friends[target] == null) {
						friends[target] = friends[index];
						friends[index] = null;
						return;
					}
				}
			}
		}
	}

	public final void onUpKey() {
		if (getState() == 1) {
			return;
		}

		// Moves up past empty slots; if no filled slot lies above, the selection stays where it
		// is.
		for (int i = selectedIndex - 1; i >= 0; i--) {
			if (friends[i] != null) {
				selectedIndex = i;
				return;
			}
		}
	}

	public final void onDownKey() {
		if (getState() == 2) {
			return;
		}

		for (int i = selectedIndex + 1; i < friends.length; i++) {
			if (friends[i] != null) {
				selectedIndex = i;
				return;
			}
		}
	}

	public final void onActionA() {

		// While messages wait in the inbox, button A opens them instead of adding a friend, and
		// update shows the matching footer.
		if (CharacterScreen.inbox.messageCount() > 0) {
			CharacterScreen.inbox.refresh();
		} else {
			TextInputScreen.open("Добавить друзей->Введите имя:", 5, this);
		}
	}

	public final void onActionC() {
		restoreParent();
	}

	public final void onActionB() {

		// The menu opens only for a filled slot; mode 0 tells onChoice that the answer belongs to
		// this menu.
		if (friends[selectedIndex] != null) {
			mode = 0;
			ChoiceScreen.show(friends[selectedIndex].name, menuItems, this);
		}
	}

	public final void update() {
		drawList("Друзья", friends, selectedIndex);

		if (CharacterScreen.inbox.messageCount() > 0) {
			drawFooter(iconGrid[3], "Выбрать", "Отмена");
		} else if (friends[selectedIndex] != null) {
			drawFooter("Добавить друзей", "Выбрать", "Отмена");
		} else {
			drawFooter("Добавить друзей", "", "Отмена");
		}

	}

	public static Reward selectedFriend() {
		return friends[selectedIndex];
	}

	public final void onChoice(int index) {
		if (mode == 0) {
			switch (index) {
				case 0:
					MessageEditor.open(friends[selectedIndex].name.getText(), 2);
					return;
				case 1:
					// The mode switches before the confirmation list opens, so its answer is read
					// as cancel (0) or OK (1).
					mode = 1;
					TextListScreen.show(("Вы хотите удалить друзей:" + friends[selectedIndex].name.getText()), confirmItems,
						this);
					break;
				default:
					break;
			}
		} else if (mode == 1) {
			switch (index) {
				case 0:
					return;
				case 1:
					// The packet carries the friend's id, and the slot is cleared here without
					// waiting for a reply.
					ChatCommands.beginPacket((byte) 1, 5).writeInt(friends[selectedIndex].id);
					ChatCommands.endPacket();
					friends[selectedIndex] = null;
					break;
				default:
					break;
			}
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Listens to the name-entry screen opened in onActionA and sends the typed text as a
		// friend request, whichever command was chosen.
		ChatCommands.sendFriendRequest(TextInputScreen.getText());
	}

	public final void onPointerPressed(int x, int y) {
		handleTouchPress(x, y);
	}

	public final void onPointerReleased(int x, int y) {
		int itemIndex;
		// A tapped row is matched to a friend by counting filled slots from the scroll offset, so
		// the nth visible row is the nth non-null entry; tapping the friend already selected sets
		// state 6, and any other friend just becomes selected.
		if ((itemIndex = getVisibleRow(y)) >= 0) {
			int count = 0;

			for (int index = getScrollOffset(); index < friends.length; index++) {
				if (friends[index] != null) {
					if (count == itemIndex) {
						if (count == itemIndex) {
							if (selectedIndex == index) {
								GameScreen.setState(6);
								return;
							}

							if (index < friends.length && friends[index] != null) {
								selectedIndex = index;
							}
						}
						return;
					}

					count++;
				}
			}
		}

		// Reached only when the tap matched no friend row.
		handleTouchRelease(x, y);
	}
}
