/*
 * Holds the player's character profile in static fields and draws it as a page of labelled rows.
 * load reads one packet in a fixed order that also feeds the inventory, party, task, bus stop,
 * friend and settings sections, so its reads must match the packet layout. setField, loadHouses
 * and setBlocked patch single values afterwards. The footer action locks or unlocks the character:
 * locking is sent at once, while unlocking opens a password prompt whose text comes back through
 * commandAction.
 */
package app.screen2;

import app.assoc.AssociationScreen;
import app.catalog.SettingsScreen;
import app.catalog.TextInputScreen;
import app.catalog.WaitScreen;
import app.io.PacketBuffer;
import app.screen.PartyScreen;
import app.shop.InventoryScreen;
import app.ui.ChatScreen;
import app.ui.ContactsScreen;
import app.ui.FriendList;
import core.Avatar;
import core.ColoredText;
import core.GameScreen;
import core.Reward;
import shop.ShopCommands;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class CharacterScreen extends GameScreen implements CommandListener {
   private static int characterId;
   private static ColoredText nameText;
   private static int spriteIndex;
   private static int signId;
   private static int gold;
   /**
    * Assigned only through setField with code 2, never by load.
    */
   private static int reserve;
   private static ColoredText clanName;
   private static int vacancyIndex;
   private static ColoredText[] houses;
   private static int blocked;
   private static Avatar avatar;
   
   /**
    * Single shared instance activated by reset and used as the prompt listener.
    */
   private static CharacterScreen instance = new CharacterScreen();
   public static ContactsScreen localChat;
   public static ContactsScreen worldChat;
   public static ContactsScreen privateChat;
   public static ContactsScreen gmChat;
   public static ContactsScreen associationChat;

   public static ChatScreen inbox = new ChatScreen();
   
   /**
    * After the profile fields, the other sections consume their parts of the same buffer in turn.
    * The remaining fields are then read: four avatar flag bytes, a house count with its messages,
    * and the blocked byte. The chat screens and inbox are rebuilt on each load, replacing any
    * earlier objects.
    */
   public static void load(PacketBuffer pb)
{
      characterId = pb.readInt();
      nameText = pb.readMessage();
      spriteIndex = pb.readInt();
      signId = pb.readInt();
      gold = pb.readInt();
      vacancyIndex = pb.readInt();
      // Clan text is present only when vacancyIndex is 0 or more. Otherwise clanName is cleared.
      if(vacancyIndex >= 0) {
          clanName = pb.readMessage();
      } else {
          clanName = null;
      }

      InventoryScreen.load(pb);
      PartyScreen.load(pb);
      TaskScreen.load(pb);
      BusStopScreen.load(pb);
      FriendList.loadFriends(pb);
      SettingsScreen.load(pb);
      // The avatar is built from values read earlier in this method, so it must come after the id,
      // name, sprite and sign reads.
      avatar = new Avatar(new Reward(characterId, nameText, spriteIndex, signId));
      avatar.setFlags(pb.readByte(), pb.readByte(), pb.readByte(), pb.readByte());
      houses = new ColoredText[pb.readByte()];

      for(int i = 0; i < houses.length; ++i) {
          houses[i] = pb.readMessage();
      }

      blocked = pb.readByte();
      localChat = new ContactsScreen(0);
      worldChat = new ContactsScreen(1);
      privateChat = new ContactsScreen(2);
      gmChat = new ContactsScreen(3);
      associationChat = new ContactsScreen(4);
      inbox = new ChatScreen();
   }

   public static ColoredText getName() {
      return nameText;
   }

   public static int getSpriteIndex() {
      return spriteIndex;
   }

   public static Avatar getAvatar() {
      return avatar;
   }

   public static int getGold() {
      return gold;
   }

   public static int getReserve() {
      return reserve;
   }

    /**
     * Codes 0, 1, 2 and 4 set sign, gold, reserve and vacancyIndex. Any other code changes
     * nothing, and code 4 leaves clanName as it is.
     */
    public static void setField(int field, int value)
{
        switch(field) {
        case 0:
            signId = value;
            break;
        case 1:
            gold = value;
            break;
        case 2:
            reserve = value;
            break;
        case 4:
            vacancyIndex = value;
        }

    }

    /**
     * Replaces the house list with a count byte followed by that many messages, using the same
     * layout load reads.
     */
    public static void loadHouses(PacketBuffer pb)
{
        houses = new ColoredText[pb.readByte()];

        for(int i = 0; i < houses.length; ++i) {
            houses[i] = pb.readMessage();
        }

    }

    public static void reset()
{
        instance.rememberCurrent();
        instance.activate();
    }

    /**
     * Rows are spaced 38 pixels apart, with each text centred 15 pixels below its bar top, so the
     * name row at 28 has its bar at 13. The vacancy label is looked up in AssociationScreen.ranks
     * only when vacancyIndex is 0 or more. Houses are listed from y 218, one per 38 pixels.
     */
    public final void update()
{
        drawPanelBlue(0, 0, screenWidth, screenHeight);
        drawPanelDark(7, 7, 226, 272);
        drawBar(12, 13, 60);
        drawShadowedText("Имя", 42, 28 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
        drawLabel(nameText, 74, 28 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT);
        drawBar(12, 51, 60);
        drawShadowedText("Знак", 42, 66 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
        drawRankIcon(signId, 74, 56);
        drawBar(12, 89, 60);
        drawShadowedText("Клан", 42, 104 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
        if(clanName != null) {
            drawLabel(clanName, 74, 104 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT);
        }

        drawBar(12, 127, 60);
        drawShadowedText("Вакансии", 42, 142 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
        if(vacancyIndex >= 0) {
            drawLabelColored(AssociationScreen.ranks[vacancyIndex], 74, 142 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16777215);
        }

        drawBar(12, 165, 60);
        drawShadowedText("Золото", 42, 180 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
        drawPanelWhite(74, 171, 151, 20);
        drawImage(goldIcon, 78, 173, Graphics.TOP | Graphics.LEFT);
        drawNumberAligned(222, 174, goldDigits, gold, Graphics.TOP | Graphics.RIGHT);
        drawBar(12, 203, 60);
        drawShadowedText("Дом", 42, 218 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);

        for(int index = 0; index < houses.length; ++index) {
            drawLabelColored(houses[index], 74, 218 + index * 38 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16777215);
        }

        if(blocked == 1) {
            drawFooter("Разблок.", " ", "Отмена");
        } else {
            drawFooter("Блокировка", " ", "Отмена");
        }

    }

    public final void onActionC()
{
        instance.restoreParent();
    }

    /**
     * A blocked value of 1 means locked, so A asks for the unlock password. Otherwise it shows the
     * wait screen and sends a lock request with mode 1 and no password.
     */
    public final void onActionA()
{
        if(blocked == 1) {
            TextInputScreen.open("Пароль разблок.", 16, this);
        } else {
            WaitScreen.begin("Подождите");
            ShopCommands.sendCharacterLock(1, null);
        }

    }

    public static void setBlocked(int b) {
        blocked = b;
    }

    /**
     * The only text prompt this screen opens is the unlock password, so any input is sent as an
     * unlock request with mode 0.
     */
    public final void commandAction(Command command, Displayable displayable)
{
        String text = TextInputScreen.getText();
        WaitScreen.begin("Подождите");
        ShopCommands.sendCharacterLock(0, text);
    }

    public final void onPointerPressed(int x, int y)
{
        this.handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y)
{
        this.handleTouchRelease(x, y);
    }
}
