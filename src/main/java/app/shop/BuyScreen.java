/*
 * Shows a shop's shelf as a five-by-four grid of 20 cells and lets the player buy from it. load
 * fills the static cells from a packet and activates the single shared instance. Arrow keys and
 * taps move selectedIndex, while update redraws the grid, the selected item, its price and the
 * player's gold each frame. A first B press opens a quantity picker and sets confirming, and a
 * second B checks the cost against gold and sends opcode 11. C leaves the picker, or clears
 * everything and returns to the parent screen.
 */
package app.shop;

import app.catalog.DigitPickerScreen;
import app.catalog.MessageScreen;
import app.catalog.WaitScreen;
import app.io.PacketBuffer;
import app.screen2.CharacterScreen;
import battle.BattleCommands;
import core.ColoredText;
import core.GameScreen;
import core.Slot;

import javax.microedition.lcdui.Graphics;

public final class BuyScreen extends GameScreen {
   private static final BuyScreen instance = new BuyScreen();
   /**
    * Cell index is column + row * 5, with column 0..4 and row 0..3, so indices run 0..19 and match
    * the grid drawn by InventoryScreen.drawGrid.
    */
   private static final Slot[] slots = new Slot[20];
   private static int shopId;
   private static int sessionId;
   private static int column;
   private static int row;
   private static int selectedIndex;
   /**
    * True from the first B press until OK succeeds or C is pressed. It switches the footer, hides
    * the detail view on A and changes what B and C do.
    */
   private static boolean confirming = false;

   /**
    * reset runs first so cells from a previously viewed shop do not carry over. The header order
    * here is shopId then sessionId, the reverse of OwnShopScreen.load.
    */
   public static void load(PacketBuffer packet) {
      reset();
      shopId = packet.readByte();
      sessionId = packet.readByte();
      // count is a signed byte, so a negative value makes the loop below run zero times.
      byte count = packet.readByte();

      for(int i = 0; i < count; ++i) {
         Slot slot = new Slot(packet);
         int index = slot.getPosition();
         if (index >= 0 && index < slots.length) {
            slots[index] = slot;
         }
      }

      instance.rememberCurrent();
      instance.activate();
   }

   public final void update() {
      GameScreen.drawPanelBlue(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      GameScreen.drawPanelGray(5, 5, 230, 274);
      GameScreen.drawPanelBlue(15, 20, 42, 126);
      GameScreen.drawShadowedText("Магазин", 36, 62 - GameScreen.getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
      GameScreen.drawShadowedText("Магазин", 36, 104 - GameScreen.getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
      if (slots[selectedIndex] != null) {
         slots[selectedIndex].drawList(24, 183 + 84 % (GameScreen.getFontHeight() + 2) / 2, 270, 0);
      }

      InventoryScreen.drawGrid(65, 20, slots, selectedIndex);
      GameScreen.drawPanelBlue(16, 184, 208, 80);
      GameScreen.drawPanelWhite(94, 196, 120, 20);
      GameScreen.drawPanelWhite(94, 229, 120, 20);
      GameScreen.drawShadowedText("Цена", 28, 206 - GameScreen.getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16776960);
      GameScreen.drawShadowedText("Золото", 28, 239 - GameScreen.getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16776960);
      GameScreen.drawImage(goldIcon, 97, 198, Graphics.TOP | Graphics.LEFT);
      GameScreen.drawImage(goldIcon, 97, 231, Graphics.TOP | Graphics.LEFT);
      if (slots[selectedIndex] != null) {
         GameScreen.drawNumberAligned(210, 199, goldDigits, slots[selectedIndex].getPrice(), Graphics.TOP | Graphics.RIGHT);
      }

      GameScreen.drawNumberAligned(210, 232, goldDigits, CharacterScreen.getGold(), Graphics.TOP | Graphics.RIGHT);
      if (confirming) {
         GameScreen.drawPanelBlue(65, 20, 154, 123);
         GameScreen.drawShadowedText("Сумма", 86, 44, Graphics.TOP | Graphics.LEFT, 16776960);
         GameScreen.drawShadowedText("Сумма", 86, 84, Graphics.TOP | Graphics.LEFT, 16776960);
         GameScreen.drawPanelWhite(86, 113, 120, 20);
         GameScreen.drawImage(goldIcon, 89, 115, Graphics.TOP | Graphics.LEFT);
         // The total is unit price times the picker's total. For example, price 15 and quantity 3
         // show 45.
         GameScreen.drawNumberAligned(202, 116, goldDigits, slots[selectedIndex].getPrice() * DigitPickerScreen.getTotal(), Graphics.TOP | Graphics.RIGHT);
         this.drawFooter("", "OK", "Отмена");
      } else if (slots[selectedIndex] != null) {
         this.drawFooter("Просмотр", "Купить", "Отмена");
      } else {
         this.drawFooter("", "", "Отмена");
      }
   }

   public final void onLeftKey() {
      if (this.getState() == 3) {
         return;
      }

      // Same five-by-four grid as OwnShopScreen. Stepping left from column 0 wraps to column 4.
      if (column - 1 < 0) {
         column = 4;
      } else {
         --column;
      }

      // For example, column 2 on row 3 gives 2 + 3 * 5 = 17.
      selectedIndex = column + row * 5;
   }

   public final void onRightKey() {
      if (this.getState() == 4) {
         return;
      }

      // Stepping right from column 4 wraps to column 0.
      if (column + 1 > 4) {
         column = 0;
      } else {
         ++column;
      }

      selectedIndex = column + row * 5;
   }

   public final void onUpKey() {
      if (this.getState() == 1) {
         return;
      }

      // Stepping up from row 0 wraps to row 3, and onDownKey wraps row 3 back to 0.
      if (row - 1 < 0) {
         row = 3;
      } else {
         --row;
      }

      selectedIndex = column + row * 5;
   }

   public final void onDownKey() {
      if (this.getState() == 2) {
         return;
      }

      if (row + 1 > 3) {
         row = 0;
      } else {
         ++row;
      }

      selectedIndex = column + row * 5;
   }

   public final void onActionA() {
      if (!confirming && slots[selectedIndex] != null) {
         ItemDetailScreen.showItem(slots[selectedIndex]);
      }

   }

   public final void onActionC() {
      // Cancelling the picker reactivates this screen and keeps the grid. Leaving the shop runs
      // reset first, so the next load starts from an empty grid.
      if (confirming) {
         instance.activate();
         confirming = false;
      } else {
         reset();
         instance.restoreParent();
      }

   }

   public final void onActionB() {
      if (slots[selectedIndex] != null) {
         int quantity;
         if (confirming) {
            // A zero quantity does nothing and shows no message.
            if ((quantity = DigitPickerScreen.getTotal()) > 0) {
               // The whole cost must fit within current gold. For example, price 15 times quantity
               // 3 needs at least 45 gold.
               if (slots[selectedIndex].getPrice() * quantity <= CharacterScreen.getGold()) {
                  PacketBuffer packet;
                  (packet = BattleCommands.beginPacket((byte)0, 11)).writeByte((byte)shopId);
                  packet.writeByte((byte)sessionId);
                  packet.writeByte((byte)selectedIndex);
                  packet.writeByte((byte)quantity);
                  BattleCommands.endPacket();
                  confirming = false;
                  instance.activate();
                  // The bought cell is emptied locally at once. The grid only refills through
                  // another load.
                  slots[selectedIndex] = null;
                  WaitScreen.begin("Подождите");
               } else {
                  MessageScreen.enqueue(new ColoredText(16777215, "Менее, чем сумма"));
               }
            }
         } else {
            confirming = true;
            DigitPickerScreen.open(slots[selectedIndex].getQuantity(), 2, 127, 30);
         }
      }

   }

   /**
    * Used by load and by leaving with C. It clears the selection, the confirm flag and all 20
    * cells.
    */
   private static void reset() {
      selectedIndex = 0;
      column = 0;
      row = 0;
      confirming = false;

      for(int i = 0; i < slots.length; ++i) {
         slots[i] = null;
      }

   }

   public final void onPointerPressed(int pointerX, int pointerY) {
      this.handleTouchPress(pointerX, pointerY);
   }

   public final void onPointerReleased(int pointerX, int pointerY) {
      int slotIndex;
      if ((slotIndex = InventoryScreen.findSlotAt(68, 20, pointerX, pointerY)) >= 0) {
         // The first tap on a cell only selects it. A second tap on the same cell also calls
         // setState(6).
         if (selectedIndex == slotIndex) {
            GameScreen.setState(6);
         }

         selectedIndex = slotIndex;
      }

      this.handleTouchRelease(pointerX, pointerY);
   }
}
