package app.shop;

import app.catalog.ChoiceScreen;
import app.catalog.DigitPickerScreen;
import app.catalog.MessageScreen;
import app.catalog.TextInputScreen;
import app.catalog.WaitScreen;
import app.io.PacketBuffer;
import app.screen2.CharacterScreen;
import battle.BattleCommands;
import core.ColoredText;
import core.Drawable;
import core.GameScreen;
import core.Slot;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Screen for stocking the player's own shop. The mode field picks the view: 0 lists the player's
 * inventory, and 1 shows the shelf grid. Modes 2 and 3 are the two number pickers opened from
 * mode 0. All state is static, so only one setup session exists at a time.
 */
public final class OwnShopScreen extends GameScreen implements Drawable, CommandListener {
   private static final String[] messages = new String[]{"Товар был добавлен", "Продукт назад"};
   private static OwnShopScreen instance = new OwnShopScreen();
   private static int shopId;
   private static int sessionId;
   private static Slot[] inventory;
   private static Slot[] shelf = new Slot[20];
   private static int takeBackCount;
   private static int shelfCount;
   private static int selectedIndex;
   private static int column;
   private static int row;
   private static int mode;
   private static int price;

   /**
    * Reads sessionId, shopId and a count, then that many Slot records. Each slot is stored at its
    * own getPosition() index. Indices outside 0..19 are dropped, not shifted.
    */
   public static void load(PacketBuffer packet) {
      sessionId = packet.readByte();
      shopId = packet.readByte();
      shelfCount = packet.readByte();

      for(int i = 0; i < shelfCount; ++i) {
         Slot slot = new Slot(packet);
         int index = slot.getPosition();
         if (index >= 0 && index < shelf.length) {
            shelf[index] = slot;
         }
      }

      // inventory is set only here. Mode-1 onActionB and every mode 0, 2 and 3 path read it, so they
      // assume load has run.
      inventory = InventoryScreen.getItemsCopy();
      instance.rememberCurrent();
      instance.activate();
      // The two-line choice picks the starting view. onChoice maps answer 0 to mode 0 and answer
      // 1 to mode 1. Any other value leaves mode unchanged.
      ChoiceScreen.show(null, messages, instance);
   }

   public static void openShop(PacketBuffer packet) {
      sessionId = packet.readByte();
      shopId = packet.readByte();
      // A fresh instance, not the shared one, is the listener. Its commandAction sends the entered
      // text as opcode 14.
      TextInputScreen.open("Название магазина", 10, new OwnShopScreen());
   }

   public final void update() {
      if (mode == 1) {
         GameScreen.drawPanelBlue(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         GameScreen.drawPanelGray(5, 5, 230, 274);
         GameScreen.drawPanelBlue(15, 20, 42, 126);
         GameScreen.drawShadowedText("Магазин", 36, 62 - GameScreen.getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
         GameScreen.drawShadowedText("Магазин", 36, 104 - GameScreen.getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
         if (shelf[selectedIndex] != null) {
            // The offset groups as (84 % (h + 2)) / 2. With a font height h of 14 that is 4 / 2 =
            // 2, giving y = 185.
            shelf[selectedIndex].drawList(24, 183 + 84 % (GameScreen.getFontHeight() + 2) / 2, 270, 0);
         }

         InventoryScreen.drawGrid(65, 20, shelf, selectedIndex);
         GameScreen.drawPanelBlue(16, 184, 208, 80);
         GameScreen.drawPanelWhite(94, 196, 120, 20);
         GameScreen.drawPanelWhite(94, 229, 120, 20);
         GameScreen.drawShadowedText("Цена", 28, 206 - GameScreen.getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16776960);
         GameScreen.drawShadowedText("Золото", 28, 239 - GameScreen.getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16776960);
         GameScreen.drawImage(goldIcon, 97, 198, Graphics.TOP | Graphics.LEFT);
         GameScreen.drawImage(goldIcon, 97, 231, Graphics.TOP | Graphics.LEFT);
         if (shelf[selectedIndex] != null) {
            GameScreen.drawNumberAligned(210, 199, goldDigits, shelf[selectedIndex].getPrice(), Graphics.TOP | Graphics.RIGHT);
         }

         GameScreen.drawNumberAligned(210, 232, goldDigits, CharacterScreen.getGold(), Graphics.TOP | Graphics.RIGHT);
         if (shelf[selectedIndex] != null) {
            this.drawFooter("Просмотр", "Полка", "Отмена");
         } else {
            this.drawFooter("", "", "Отмена");
         }
      } else if (mode == 0) {
         InventoryScreen.drawInventoryPage(inventory, selectedIndex);
         if (inventory[selectedIndex] != null) {
            this.drawFooter("Просмотр", "Полка", "Отмена");
         } else {
            this.drawFooter("", "", "Отмена");
         }
      } else if (mode == 2) {
         InventoryScreen.drawInventoryPage(inventory, selectedIndex);
         GameScreen.drawPanelBlue(25, 97, 190, 120);
         // With a font height of 14 the title sits at 97 + 40 - 14 - 4 = 119.
         GameScreen.drawShadowedText("Цена", 120, 97 + 40 - GameScreen.getFontHeight() - 4, Graphics.TOP | Graphics.HCENTER, 16776960);
         if (inventory[selectedIndex] != null) {
            this.drawFooter("", "OK", "Отмена");
         } else {
            this.drawFooter("", "", "Отмена");
         }
      } else if (mode == 3) {
         InventoryScreen.drawInventoryPage(inventory, selectedIndex);
         GameScreen.drawPanelBlue(25, 97, 190, 120);
         GameScreen.drawShadowedText("Сумма", 120, 97 + 40 - GameScreen.getFontHeight() - 4, Graphics.TOP | Graphics.HCENTER, 16776960);
         if (inventory[selectedIndex] != null) {
            this.drawFooter("", "OK", "Отмена");
         } else {
            this.drawFooter("", "", "Отмена");
         }
      }

   }

   public final void onLeftKey() {
      if (this.getState() == 3) {
         return;
      }

      --column;
      if (column < 0) {
         column = 4;
      }

      // Five columns by four rows cover the 20 cells, so column 2, row 3 gives index 17. Stepping
      // past an edge wraps to the opposite side.
      selectedIndex = column + row * 5;
   }

   public final void onRightKey() {
      if (this.getState() == 4) {
         return;
      }

      ++column;
      if (column > 4) {
         column = 0;
      }

      selectedIndex = column + row * 5;
   }

   public final void onUpKey() {
      if (this.getState() == 1) {
         return;
      }

      --row;
      if (row < 0) {
         row = 3;
      }

      selectedIndex = column + row * 5;
   }

   public final void onDownKey() {
      if (this.getState() == 2) {
         return;
      }

      ++row;
      if (row > 3) {
         row = 0;
      }

      selectedIndex = column + row * 5;
   }

   public final void onActionA() {
      if (mode == 1) {
         if (shelf[selectedIndex] != null) {
            ItemDetailScreen.showItem(shelf[selectedIndex]);
         }
      } else if (mode == 0 && inventory[selectedIndex] != null) {
         ItemDetailScreen.showItem(inventory[selectedIndex]);
      }

   }

   /**
    * Inside a picker (modes 2 and 3), cancel only returns to the inventory list. Otherwise all static
    * state is reset, mode goes back to 1 and every shelf cell is cleared. load fills only the
    * cells it receives, so stale items would otherwise remain.
    */
   public final void onActionC() {
      if (mode != 2 && mode != 3) {
         takeBackCount = 0;
         shelfCount = 0;
         selectedIndex = 0;
         column = 0;
         row = 0;
         mode = 1;
         inventory = null;

         for(int i = 0; i < 20; ++i) {
            shelf[i] = null;
         }

         instance.restoreParent();
      } else {
         instance.activate();
         mode = 0;
      }
   }

   public final void onActionB() {
      PacketBuffer packet;
      if (mode == 1) {
         if (shelf[selectedIndex] != null) {
            // takeBackCount counts opcode-13 sends in this session and is capped by the inventory
            // size. Only onActionC resets it.
            if (takeBackCount >= inventory.length) {
               MessageScreen.enqueue(new ColoredText(16777215, "Полный артикль"));
               return;
            }

            // The cell is cleared locally before the request is sent, so pressing it again does
            // nothing.
            shelf[selectedIndex] = null;
            (packet = BattleCommands.beginPacket((byte)0, 13)).writeByte((byte)sessionId);
            packet.writeByte((byte)shopId);
            packet.writeByte((byte)selectedIndex);
            BattleCommands.endPacket();
            ++takeBackCount;
         }
      } else if (mode == 0) {
         if (inventory[selectedIndex] != null) {
            // First picker. Its total is kept in price and shown under the "Цена" title.
            DigitPickerScreen.open(999999999, 10, 65, 137);
            mode = 2;
         }
      } else if (mode == 2) {
         if (inventory[selectedIndex] != null) {
            price = DigitPickerScreen.getTotal();
            if (price > 0) {
               instance.activate();
               // Second picker, bounded by the item's getQuantity(). Mode 3 reads its total into amount
               // and rejects zero.
               DigitPickerScreen.open(inventory[selectedIndex].getQuantity(), 2, 108, 137);
               mode = 3;
            } else {
               MessageScreen.enqueue(new ColoredText(16777215, "Цена не может быть нулевой"));
            }
         }
      } else if (mode == 3 && inventory[selectedIndex] != null) {
         // shelfCount starts from the count sent in load and rises with each opcode-12 send.
         // 20 is the shelf capacity.
         if (shelfCount >= shelf.length) {
            MessageScreen.enqueue(new ColoredText(16777215, "Товары полны"));
            return;
         }

         int amount;
         if ((amount = DigitPickerScreen.getTotal()) > 0) {
            // The item is removed from the local inventory copy first, so it cannot be listed twice.
            inventory[selectedIndex] = null;
            (packet = BattleCommands.beginPacket((byte)0, 12)).writeByte((byte)sessionId);
            packet.writeByte((byte)shopId);
            packet.writeByte((byte)selectedIndex);
            // Wire order is session, shop, inventory index, the second picker's total as one byte,
            // then the first picker's total as a 4-byte int.
            packet.writeByte((byte)amount);
            packet.writeInt(price);
            BattleCommands.endPacket();
            ++shelfCount;
            instance.activate();
            mode = 0;
         } else {
            MessageScreen.enqueue(new ColoredText(16777215, "Кол-во не может быть нулевым"));
         }
      }

   }

   public final void onChoice(int offset) {
      if (offset == 0) {
         mode = 0;
      } else if (offset == 1) {
         mode = 1;
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      String text = TextInputScreen.getText();
      PacketBuffer packet;
      (packet = BattleCommands.beginPacket((byte)0, 14)).writeByte((byte)sessionId);
      packet.writeByte((byte)shopId);
      packet.writeUtf16(text);
      BattleCommands.endPacket();
      WaitScreen.begin("Подождите");
   }

   public final void onPointerPressed(int pointerX, int pointerY) {
      this.handleTouchPress(pointerX, pointerY);
   }

   public final void onPointerReleased(int pointerX, int pointerY) {
      int slotIndex;
      if ((slotIndex = InventoryScreen.findSlotAt(68, 20, pointerX, pointerY)) >= 0) {
         // The tap is compared before selectedIndex changes. Tapping the already selected cell
         // sets state 6. Tapping another cell only selects it.
         if (selectedIndex == slotIndex) {
            GameScreen.setState(6);
         }

         selectedIndex = slotIndex;
      }

      this.handleTouchRelease(pointerX, pointerY);
   }
}
