/*
 * Provides one shared text box, capped at 40 characters, for writing a chat message of a given
 * kind. open remembers the display shown before it, sets the title and kind, and shows the box.
 * commandAction then either returns to that display, hands the text to ContactsScreen.setPending,
 * or switches to SmileyPicker, which writes into the same box. Sending only stores the message;
 * the packet goes out when ContactsScreen.commitPending is called.
 */
package app.ui;

import core.GameScreen;
import core.MainCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MessageEditor extends GameScreen implements CommandListener {

	private static Command exitCommand = new Command("Выйти", Command.EXIT, 1);
	private static Command sendCommand = new Command("Отправить", Command.OK, 1);
	private static Command insertSmileyCommand = new Command("Вставить смайлик", Command.HELP, 1);

	private static TextBox textBox = new TextBox("", null, 40, TextField.ANY);
	private static Displayable previousScreen = null;
	private static int kind;
	private static MessageEditor instance = new MessageEditor();

	/**
	 * Commands are attached once, when the single instance is built.
	 */
	private MessageEditor() {
		textBox.addCommand(exitCommand);
		textBox.addCommand(sendCommand);
		textBox.addCommand(insertSmileyCommand);
	}

	public static void open(String title, int kind) {
		textBox.setCommandListener(instance);
		textBox.setMaxSize(40);
		textBox.setTitle(title);
		previousScreen = MainCanvas.getCurrentDisplayable();
		MainCanvas.showDisplayable(textBox);
		MessageEditor.kind = kind;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			textBox.setString("");
			MainCanvas.showDisplayable(previousScreen);
		} else {
			String text;
			if (command == sendCommand) {
				if ((text = textBox.getString()) != null && text.length() > 0) {
					if (kind == 2) {
						// For private messages (kind 2), the title set by open, which is the
						// friend's name, is reused as the target.
						ContactsScreen.setPending(kind, textBox.getTitle(), text);
					} else {
						ContactsScreen.setPending(kind, null, text);
					}

					// Clearing the box after a send means the next open starts empty; after an
					// empty send the box stays behind the alert with its state unchanged.
					textBox.setString("");
					MainCanvas.showDisplayable(previousScreen);
				} else {
					MainCanvas.showAlert(new Alert("Ошибка", "Не могу отправить пустое сообщение", null,
						AlertType.ERROR), textBox);
				}
			} else if (command == insertSmileyCommand) {
				// SmileyPicker receives the text box so it can append to it and show it again.
				MainCanvas.showDisplayable(previousScreen);
				SmileyPicker.open(textBox);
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
