/*
 * Hosts at most one child screen in current, draws it and forwards key presses to it. When current
 * is null, it draws an idle panel and the action keys open the inbox, an off-hook list or a chat
 * channel picker, or send a request. The lists it builds report back through onChoice, which reads
 * mode to tell which list answered. The active flag, set by open and cleared by close, decides
 * whether getInstance returns the instance.
 */
package app.screen2;

import app.catalog.ChoiceScreen;
import app.catalog.TextListScreen;
import app.catalog.WaitScreen;
import app.ui.ChatScreen;
import app.ui.FriendList;
import app.ui.MessageEditor;
import account.AccountCommands;
import core.ColoredText;
import core.Drawable;
import core.GameScreen;
import core.Reward;
import shop.ShopCommands;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends GameScreen implements Drawable {
    /**
     * Passed as the listener to the ChoiceScreen and TextListScreen built here.
     */
    private static MainMenuScreen instance = new MainMenuScreen();
    /**
     * While false, getInstance returns null.
     */
    private static boolean active = false;
    /**
     * The child screen that gets update and key calls; null means the idle view is shown.
     */
    private static GameScreen current = null;
    /**
     * Tells onChoice which list made the choice: 0 is the chat channel list, 1 the off-hook
     * confirmation.
     */
    private static int mode = 0;

    private MainMenuScreen() {
    }

    /**
     * Clears any child so the idle panel shows, and hides the wait screen.
     */
    public static void open() {
        active = true;
        current = null;
        WaitScreen.hide();
    }

    public static GameScreen getCurrent() {
        return current;
    }

    public static void setCurrent(GameScreen screen) {
        current = screen;
    }

    /**
     * A ChoiceScreen child gets this screen's Select/Back footer drawn after it; other children
     * get no footer from here.
     */
    public final void update() {
        if (current != null) {
            current.update();
            if (current instanceof ChoiceScreen) {
                this.drawFooter("", "Выбрать", "Назад");
                return;
            }
        } else {
            drawPanelBlue(0, 250, 240, 70);
            drawShadowedText("Висит в...(лимит 1 час)", 20, 270 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0x66FF00);
            // The left footer label depends on whether the inbox holds a message.
            if (CharacterScreen.inbox.messageCount() > 0) {
                this.drawFooter(iconGrid[3], "Чат", "Пойти на поиски");
                return;
            }

            this.drawFooter("Off hook", "Чат", "Пойти на поиски");
        }

    }

    /**
     * The four arrow handlers share one pattern: a given state (1 up, 2 down, 3 left, 4 right)
     * swallows the key; otherwise the key goes to the child, if there is one.
     */
    public final void onUpKey() {
        if (this.getState() == 1) {
        }
        else if (current != null) {
            current.onUpKey();
        }
    }

    public final void onDownKey() {
        if (this.getState() == 2) {
        }
        else if (current != null) {
            current.onDownKey();
        }
    }

    public final void onLeftKey() {
        if (this.getState() == 3) {
        }
        else if (current != null) {
            current.onLeftKey();
        }
    }

    public final void onRightKey() {
        if (this.getState() == 4) {
        }
        else if (current != null) {
            current.onRightKey();
        }
    }

    public final void onActionA() {
        if (current == null) {
            // With nothing open, A opens the inbox if it holds a message. Otherwise it opens a
            // Back/Off list that comes back through onChoice in mode 1.
            if (CharacterScreen.inbox.messageCount() > 0) {
                current = CharacterScreen.inbox;
            } else {
                mode = 1;
                current = new TextListScreen("Does off-line hook", new String[]{"Назад", "Off"}, instance);
            }
        } else {
            current.onActionA();
        }
    }

    /**
     * With a child open, C closes it, and a ChatScreen drops its current entry first. With nothing
     * open, it shows the wait screen and sends ShopCommands packet 2/17 with no payload.
     */
    public final void onActionC() {
        if (current != null) {
            if (current instanceof ChatScreen) {
                ((ChatScreen) current).dropCurrent();
            }

            current = null;
        } else {
            WaitScreen.begin("Подождите");
            ShopCommands.beginPacket((byte) 2, 17);
            ShopCommands.endPacket();
        }
    }

    public final void onActionB() {
        if (current == null) {
            // mode is set before the list is built so onChoice reads the choice as a chat
            // channel.
            mode = 0;
            current = new ChoiceScreen(new ColoredText("Чат"), new String[]{"Друзья", "В настоящее время", "Мир", "Чат",
                    "Ассоциация", "GM", "Отмена"}, instance);
        } else if (current instanceof FriendList) {
            Reward friend;
            if ((friend = FriendList.selectedFriend()) != null) {
                // Opens the editor addressed to the selected friend's name; B does nothing when no
                // friend is selected.
                MessageEditor.open(friend.name.getText(), 2);
            }
        } else {
            current.onActionB();
        }
    }

    /**
     * Does not clear current; open does that next time.
     */
    public static void close() {
        active = false;
        WaitScreen.hide();
    }

    public static boolean isActive() {
        return active;
    }

    public static MainMenuScreen getInstance() {
        return active ? instance : null;
    }

    public final void onPointerPressed(int x, int y) {
        this.handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        this.handleTouchRelease(x, y);
    }

    /**
     * In mode 0, indices 0–5 map to the friend list and five chat channels, and anything else
     * (Cancel) clears the child. In mode 1, Back clears the child and Off also calls
     * AccountCommands.logout.
     */
    public final void onChoice(int index) {
        if (mode == 0) {
            if (index == 0) {
                current = FriendList.instance;
            } else if (index == 1) {
                current = CharacterScreen.localChat;
            } else if (index == 2) {
                current = CharacterScreen.worldChat;
            } else if (index == 3) {
                current = CharacterScreen.privateChat;
            } else if (index == 4) {
                current = CharacterScreen.associationChat;
            } else if (index == 5) {
                current = CharacterScreen.gmChat;
            } else {
                current = null;
            }
        } else if (mode == 1) {
            if (index == 0) {
                current = null;
            } else if (index == 1) {
                current = null;
                AccountCommands.logout();
            }
        }

    }
}
