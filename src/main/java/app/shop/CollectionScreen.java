/*
 * Runs a two-grid screen for moving items between the player's inventory and a 20-cell stash. load
 * reads the stash from a packet, takes the inventory grid from InventoryScreen.getItemsCopy(),
 * activates this screen and shows a two-option choice whose answer arrives in onChoice and sets
 * mode. Mode 0 draws and acts on the inventory grid and mode 1 on the stash, and both share one
 * cursor. Every field is static, so onActionC must clear them before the next load; it also
 * restores the parent screen.
 */
package app.shop;

import app.catalog.ChoiceScreen;
import app.catalog.MessageScreen;
import app.io.PacketBuffer;
import core.ColoredText;
import core.Drawable;
import core.GameScreen;
import core.Slot;
import shop.ShopCommands;

import javax.microedition.lcdui.Graphics;

public final class CollectionScreen extends GameScreen implements Drawable {
   /**
    * The label order matters: onChoice maps index 0 to mode 0 (inventory) and index 1 to mode 1
    * (stash).
    */
   private static final String[] labels = new String[]{"Хранилище", "Удалить"};
   private static CollectionScreen INSTANCE = new CollectionScreen();
   private static int playerId;
   private static int sellerId;
   /**
    * Inventory grid taken at load and read by mode 0; cells are nulled locally as items are
    * deposited.
    */
   private static Slot[] slots;
   /**
    * Stash cells are indexed by each Slot's own position, so empty cells stay null.
    */
   private static Slot[] stash = new Slot[20];
   private static int retrieveCount;
   /**
    * Starts as the number of stash entries in the packet and grows with each deposit, so deposits
    * stop once it reaches 20.
    */
   private static int depositCount;
   /**
    * Cell index 0..19 derived from col (0..4) and row (0..3).
    */
   private static int cursor;
   private static int col;
   private static int row;
   private static int mode;

   public static void load(PacketBuffer packet) {
      sellerId = packet.readByte();
      playerId = packet.readByte();
      depositCount = packet.readByte();

      // load never clears stash; it relies on onActionC having nulled all 20 cells. Positions
      // outside 0..19 are dropped, and a repeated position keeps the last entry read.
      for(int i = 0; i < depositCount; ++i) {
         Slot slot = new Slot(packet);
         int position = slot.getPosition();
         if(position >= 0 && position < stash.length) {
            stash[position] = slot;
         }
      }

      slots = InventoryScreen.getItemsCopy();
      INSTANCE.rememberCurrent();
      INSTANCE.activate();
      ChoiceScreen.show(null, labels, INSTANCE);
   }

   public final void update() {
      // Mode 1 draws the stash grid with a detail panel for the selected cell; mode 0 hands
      // drawing to InventoryScreen.
      if(mode == 1) {
         drawPanelBlue(0, 0, screenWidth, screenHeight);
         drawPanelGray(5, 5, 230, 274);
         drawPanelBlue(15, 20, 42, 126);
         drawShadowedText("Кан", 36, 62 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
         drawShadowedText("Библиотека", 36, 104 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
         drawPanelWhite(16, 183, 208, 90);
         drawPanelBlue(18, 185, 204, 86);
         if(stash[cursor] != null) {
            stash[cursor].drawList(24, 183 + 84 % (getFontHeight() + 2) / 2, 270, 0);
         }

         InventoryScreen.drawGrid(65, 20, stash, cursor);
         if(stash[cursor] != null) {
            stash[cursor].drawList(24, 183 + 84 % (getFontHeight() + 2) / 2, 270, 0);
            drawFooter("Просмотр", "Удалить", "Отмена");
         } else {
            drawFooter("", "", "Отмена");
         }
      } else if(mode == 0) {
         InventoryScreen.drawInventoryPage(slots, cursor);
         if(slots[cursor] != null) {
            drawFooter("Просмотр", "Хранилище", "Отмена");
         } else {
            drawFooter("", "", "Отмена");
         }
      }

   }

   /**
    * When getState() returns 3 the key is ignored; otherwise col wraps from 0 to 4.
    */
   public final void onLeftKey() {
      if(getState() == 3) {
         ;
      } else {
         if(--col < 0) {
            col = 4;
         }

         // For example, col 4 on row 2 gives cursor 14.
         cursor = col + row * 5;
      }
   }

   public final void onRightKey() {
      if(getState() == 4) {
         ;
      } else {
         if(++col > 4) {
            col = 0;
         }

         cursor = col + row * 5;
      }
   }

   public final void onUpKey() {
      if(getState() == 1) {
         ;
      } else {
         // Row wraps from 0 to 3, giving four rows of five cells.
         if(--row < 0) {
            row = 3;
         }

         cursor = col + row * 5;
      }
   }

   public final void onDownKey() {
      if(getState() == 2) {
         ;
      } else {
         if(++row > 3) {
            row = 0;
         }

         cursor = col + row * 5;
      }
   }

   public final void onActionA() {
      if(mode == 1) {
         if(stash[cursor] != null) {
            ItemDetailScreen.showItem(stash[cursor]);
         }
      } else if(mode == 0 && slots[cursor] != null) {
         ItemDetailScreen.showItem(slots[cursor]);
      }

   }

   /**
    * Cancel resets every static field and empties the stash, leaving mode at 1 for the next load.
    */
   public final void onActionC() {
      retrieveCount = 0;
      depositCount = 0;
      cursor = 0;
      col = 0;
      row = 0;
      mode = 1;
      slots = null;

      for(int i = 0; i < 20; ++i) {
         stash[i] = null;
      }

      INSTANCE.restoreParent();
   }

   public final void onActionB() {
      if(mode == 1) {
         if(stash[cursor] != null) {
            // Retrievals are capped at the length of the inventory copy; past that, a message is
            // queued and nothing is sent.
            if(retrieveCount >= slots.length) {
               MessageScreen.enqueue(new ColoredText(16777215, "Полный артикль"));
            } else {
               // The cell is cleared locally before the packet is sent, so a second press on the
               // same cell does nothing.
               stash[cursor] = null;
               PacketBuffer packet;
               (packet = ShopCommands.beginPacket((byte)2, 8)).writeByte((byte)sellerId);
               packet.writeByte((byte)playerId);
               packet.writeByte((byte)cursor);
               ShopCommands.endPacket();
               ++retrieveCount;
            }
         }
      } else if(mode == 0 && slots[cursor] != null) {
         if(depositCount >= stash.length) {
            MessageScreen.enqueue(new ColoredText(16777215, "Полный артикль"));
         } else {
            // Deposit clears the inventory cell and sends the same three bytes under code 7
            // instead of 8.
            slots[cursor] = null;
            PacketBuffer packet;
            (packet = ShopCommands.beginPacket((byte)2, 7)).writeByte((byte)sellerId);
            packet.writeByte((byte)playerId);
            packet.writeByte((byte)cursor);
            ShopCommands.endPacket();
            ++depositCount;
         }
      }

   }

   public final void onChoice(int value) {
      if(value == 0) {
         mode = 0;
      } else if(value == 1) {
         mode = 1;
      }

   }

   public final void onPointerPressed(int x, int y) {
      handleTouchPress(x, y);
   }

   /**
    * A tap on a cell that is not selected only moves the cursor; a second tap on the selected cell
    * sets state 6.
    */
   public final void onPointerReleased(int x, int y) {
      int hit;
      if((hit = InventoryScreen.findSlotAt(68, 20, x, y)) >= 0) {
         if(cursor == hit) {
            GameScreen.setState(6);
         } else {
            cursor = hit;
         }
      }

      handleTouchRelease(x, y);
   }
}
