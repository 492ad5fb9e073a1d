package app.screen2;

import app.catalog.ChoiceScreen;
import app.catalog.WaitScreen;
import app.ui.MessageEditor;
import battle.BattleCommands;
import chat.ChatCommands;
import core.Avatar;
import core.Drawable;
import core.GameScreen;
import core.MapView;
import core.Reward;
import java.util.Enumeration;
import quest.QuestCommands;
import shop.ShopCommands;

public final class NearbyPlayersMenu extends GameScreen implements Drawable {

    /* menu actions for the player-select popup */
    private static final String[] menuLabels = {
        "\u0427\u0430\u0442", "\u0421\u0434\u0435\u043B\u043A\u0430", "\u0414\u043E\u0431. \u0432 \u0434\u0440\u0443\u0437\u044C\u044F",
        "Qiecuo", "\u0421\u043C\u043E\u0442\u0440\u0435\u0442\u044C \u043C\u0430\u0441\u0442\u0435\u0440",
        "\u041E\u0442\u043C\u0435\u043D\u0430"
    };

    private static NearbyPlayersMenu instance = new NearbyPlayersMenu();
    private static Reward[] nearbyPlayers = new Reward[32];
    private static int playerCount = 0;
    private static int selectedIndex;

    /** Collects the other characters close to the own one and shows the list */
    public static void loadNearbyPlayers() {
        // Resets the cursor and count; slots at or past playerCount are cleared after the scan.
        selectedIndex = 0;
        playerCount = 0;
        Avatar self = CharacterScreen.getAvatar();
        Enumeration e = MapView.getAvatars().keys();
        while (e.hasMoreElements() && playerCount < nearbyPlayers.length) {
            Avatar other;
            // Entries whose getId matches the own character's are skipped, which drops the
            // own character and any other character with the same value.
            if ((other = (Avatar) e.nextElement()).getId() == self.getId()) continue;
            int dx = other.getCellX() - self.getCellX();
            int dy = other.getCellY() - self.getCellY();
            // Inclusive box of 25 by 33 map units centred on the own character; characters farther
            // away are not listed.
            if (dx >= -12 && dx <= 12 && dy >= -16 && dy <= 16) {
                // At most 32 entries are kept; further nearby characters are ignored once the
                // array is full.
                nearbyPlayers[playerCount++] = other.getInfo();
            }
        }
        for (int i = playerCount; i < nearbyPlayers.length; i++) {
            nearbyPlayers[i] = null;
        }
        instance.rememberCurrent();
        instance.activate();
    }

    public final void update() {
        drawList("\u0418\u0433\u0440\u043E\u043A\u0438 \u0432 \u043C\u0430\u0448\u0438\u043D\u0435", nearbyPlayers, selectedIndex);
        // The first footer slot gets an image only when the inbox holds a message, matching the
        // check in onActionA.
        if (CharacterScreen.inbox.messageCount() > 0) {
            drawFooter(iconGrid[3], "\u0412\u044B\u0431\u0440\u0430\u0442\u044C", "\u041E\u0442\u043C\u0435\u043D\u0430");
        } else {
            drawFooter(null, "\u0412\u044B\u0431\u0440\u0430\u0442\u044C", "\u041E\u0442\u043C\u0435\u043D\u0430");
        }
    }

    public final void onUpKey() {
        if (getState() == 1) return;
        --selectedIndex;
        if (selectedIndex < 0) selectedIndex = 0;
    }

    public final void onDownKey() {
        if (getState() == 2) return;
        // Moving down stops at the first null slot, so a null marks the end of the list.
        if (selectedIndex < nearbyPlayers.length - 1 && nearbyPlayers[selectedIndex + 1] != null) {
            ++selectedIndex;
        }
    }

    public final void onActionB() {
        if (nearbyPlayers[selectedIndex] != null) {
            // Opens the action popup with the selected player's icon; the chosen row comes back as
            // the index of menuLabels.
            ChoiceScreen.show(nearbyPlayers[selectedIndex].name, menuLabels, instance);
        }
    }

    public final void onActionA() {
        if (CharacterScreen.inbox.messageCount() > 0) {
            CharacterScreen.inbox.refresh();
        }
    }

    public final void onActionC() {
        restoreParent();
        // Clearing every slot keeps the null checks in onDownKey and onActionB working as the end
        // of the list after the next load.
        for (int i = 0; i < nearbyPlayers.length; i++) {
            nearbyPlayers[i] = null;
        }
    }

    // per-player action: 0=Chat, 1=Trade, 2=Add friend, 3=Qiecuo, 4=View master
    public final void onChoice(int action) {
        Reward entry = nearbyPlayers[selectedIndex];
        if (action == 0) {
            MessageEditor.open(entry.name.getText(), 2);
        } else if (action == 1) {
            // Request trade via quest cmd 4
            QuestCommands.beginPacket((byte) 4, 0).writeInt(entry.id);
            QuestCommands.endPacket();
            // The trade request is sent before the trade screen opens for the same player.
            TradeScreen.open(entry.name);
        } else if (action == 2) {
            WaitScreen.begin("\u041F\u043E\u0434\u043E\u0436\u0434\u0438\u0442\u0435");
            ChatCommands.sendFriendRequest(new String(entry.name.getChars()));
        } else if (action == 3) {
            WaitScreen.begin("\u041F\u043E\u0434\u043E\u0436\u0434\u0438\u0442\u0435");
            // Qiecuo request: cmd 2/13 with target id
            ShopCommands.beginPacket((byte) 2, 13).writeInt(entry.id);
            ShopCommands.endPacket();
        } else if (action == 4) {
            WaitScreen.begin("\u041F\u043E\u0434\u043E\u0436\u0434\u0438\u0442\u0435");
            BattleCommands.beginPacket((byte) 0, 10).writeInt(entry.id);
            BattleCommands.endPacket();
        }
    }

    public final void onPointerPressed(int x, int y) {
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        int hit;
        if ((hit = getVisibleRow(y)) >= 0) {
            // The hit row is relative to the visible window, so the scroll offset is added to get
            // the array slot.
            int abs = getScrollOffset() + hit;
            if (selectedIndex == abs) {
                // Tapping the already selected row switches the state instead of reselecting.
                GameScreen.setState(6);
            } else if (abs < nearbyPlayers.length && nearbyPlayers[abs] != null) {
                selectedIndex = abs;
            }
        }
        handleTouchRelease(x, y);
    }
}
