/*
 * Runs a shop screen with a buy grid filled from a packet and, for shops of type 1, a sell tab
 * showing the player's inventory. load calls reset, fills buyItems by position and either goes
 * straight to the buy tab (type 0) or shows a choice that sets tab through onChoice. Buying takes
 * two presses of B: the first opens a DigitPickerScreen for the quantity and sets confirming, and
 * the second checks the total against reserve (type 0) or gold (type 1) before calling
 * BattleCommands.sendShopBuy and showing a wait screen. Selling sends a packet at once. All state
 * is static and shared across these handlers.
 */
package app.shop;

import app.catalog.ChoiceScreen;
import app.catalog.DigitPickerScreen;
import app.catalog.MessageScreen;
import app.catalog.WaitScreen;
import app.io.PacketBuffer;
import app.screen2.CharacterScreen;
import battle.BattleCommands;
import core.ColoredText;
import core.Drawable;
import core.GameScreen;
import core.Slot;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends GameScreen implements Drawable {
   private static final ShopScreen INSTANCE = new ShopScreen();
   /**
    * Fixed 20 cells, a 5-by-4 grid indexed by cursor.
    */
   private static final Slot[] buyItems = new Slot[20];
   private static final String[] labels = new String[]{"Купить", "Продать"};
   /**
    * Refilled from InventoryScreen.getItemsCopy() each time the sell tab is chosen.
    */
   private static Slot[] sellItems;
   /**
    * 0 prices in reserve with the coin icon; 1 prices in gold with the gold icon. Other values
    * draw no price panel and cannot buy.
    */
   private static int shopType;
   /**
    * Read from the packet and sent back unchanged with each buy.
    */
   private static int group;
   private static int col;
   private static int row;
   private static int cursor;
   /**
    * True between the first and second B press of a purchase, while the quantity overlay is shown.
    */
   private static boolean confirming = false;
   /**
    * reset leaves tab unchanged, so load sets it directly for type 0 and through onChoice for
    * other types.
    */
   private static int tab;

   public static void load(PacketBuffer packet) {
      reset();
      shopType = packet.readByte();
      group = packet.readByte();
      byte count = packet.readByte();

      for(int i = 0; i < count; ++i) {
         Slot slot = new Slot(packet);
         int position = slot.getPosition();
         // The position is the grid cell. Entries outside 0..19 are dropped, and a repeated
         // position keeps the last entry read.
         if(position >= 0 && position < buyItems.length) {
            buyItems[position] = slot;
         }
      }

      INSTANCE.rememberCurrent();
      INSTANCE.activate();
      // Only shops of type 0 skip the choice and open on the buy tab.
      if(shopType == 0) {
         tab = 0;
      } else {
         ChoiceScreen.show(null, labels, INSTANCE);
      }

   }

   public final void update() {
      drawPanelBlue(0, 0, screenWidth, screenHeight);
      drawPanelGray(5, 5, 230, 274);
      drawPanelBlue(15, 20, 42, 126);
      if(tab == 0) {
         drawShadowedText("Разделить", 36, 62 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
         drawShadowedText("Купить", 36, 104 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
         InventoryScreen.drawGrid(65, 20, buyItems, cursor);
      } else {
         drawShadowedText("Из", 36, 62 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
         drawShadowedText("Продажа", 36, 104 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
         InventoryScreen.drawGrid(65, 20, sellItems, cursor);
      }

      drawPanelBlue(16, 184, 208, 80);
      drawPanelWhite(94, 196, 120, 20);
      drawPanelWhite(94, 229, 120, 20);
      if(shopType == 0) {
         drawShadowedText("Цена", 28, 206 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16776960);
         drawShadowedText("Мини S", 28, 239 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16776960);
         drawImage(coinIcon, 97, 198, Graphics.TOP | Graphics.LEFT);
         drawImage(coinIcon, 97, 231, Graphics.TOP | Graphics.LEFT);
         if(buyItems[cursor] != null) {
            // On the buy tab the price is the item's price; on the sell tab it comes from
            // getExtra.
            drawNumberAligned(210, 199, goldDigits, buyItems[cursor].getPrice(), Graphics.TOP | Graphics.RIGHT);
         }

         drawNumberAligned(210, 232, goldDigits, CharacterScreen.getReserve(), Graphics.TOP | Graphics.RIGHT);
      } else if(shopType == 1) {
         drawShadowedText("Цена", 28, 206 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16776960);
         drawShadowedText("Золото", 28, 239 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16776960);
         drawImage(goldIcon, 97, 198, Graphics.TOP | Graphics.LEFT);
         drawImage(goldIcon, 97, 231, Graphics.TOP | Graphics.LEFT);
         if(tab == 0) {
            if(buyItems[cursor] != null) {
               drawNumberAligned(210, 199, goldDigits, buyItems[cursor].getPrice(), Graphics.TOP | Graphics.RIGHT);
            }
         } else if(sellItems[cursor] != null) {
            drawNumberAligned(210, 199, goldDigits, sellItems[cursor].getExtra(), Graphics.TOP | Graphics.RIGHT);
         }

         drawNumberAligned(210, 232, goldDigits, CharacterScreen.getGold(), Graphics.TOP | Graphics.RIGHT);
      }

      if(confirming) {
         drawPanelBlue(65, 20, 154, 123);
         drawShadowedText("Сумма", 86, 44, Graphics.TOP | Graphics.LEFT, 16776960);
         drawShadowedText("Сумма", 86, 84, Graphics.TOP | Graphics.LEFT, 16776960);
         drawPanelWhite(86, 113, 120, 20);
         if(shopType == 0) {
            drawImage(coinIcon, 89, 115, Graphics.TOP | Graphics.LEFT);
            // The overlay total is unit price times the picked quantity, for example 15 × 3 = 45.
            drawNumberAligned(202, 116, goldDigits, buyItems[cursor].getPrice() * DigitPickerScreen.getTotal(), Graphics.TOP | Graphics.RIGHT);
         } else if(shopType == 1) {
            drawImage(goldIcon, 89, 115, Graphics.TOP | Graphics.LEFT);
            drawNumberAligned(202, 116, goldDigits, buyItems[cursor].getPrice() * DigitPickerScreen.getTotal(), Graphics.TOP | Graphics.RIGHT);
         }

         drawFooter("", "OK", "Отмена");
      } else if(tab == 0) {
         if(buyItems[cursor] != null) {
            drawFooter("Просмотр", "Купить", "Отмена");
         } else {
            drawFooter("", "", "Отмена");
         }
      } else if(sellItems[cursor] != null) {
         drawFooter("Просмотр", "Продать", "Отмена");
      } else {
         drawFooter("", "", "Отмена");
      }

   }

   public final void onLeftKey() {
      if(getState() == 3) {
         ;
      } else {
         // Ignored when getState() returns 3; otherwise col wraps 0 → 4 and the cursor becomes col
         // + row × 5.
         if(--col < 0) {
            col = 4;
         }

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
      // Row wraps 0 → 3, so col 1 and row 3 give cursor 16.
      if(getState() == 1) {
         ;
      } else {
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
      if(!confirming) {
         if(tab == 0) {
            if(buyItems[cursor] != null) {
               ItemDetailScreen.showItem(buyItems[cursor]);
            }
         } else if(sellItems[cursor] != null) {
            ItemDetailScreen.showItem(sellItems[cursor]);
         }

      }
   }

   public final void onActionC() {
      // During a purchase, cancel only closes the quantity overlay; otherwise it resets the grid
      // and returns to the parent screen.
      if(confirming) {
         INSTANCE.activate();
         confirming = false;
      } else {
         reset();
         INSTANCE.restoreParent();
      }
   }

   public final void onActionB() {
      if(tab == 0) {
         if(buyItems[cursor] != null) {
            int quantity;
            if(confirming) {
               // A quantity of 0 does nothing, and the overlay stays open.
               if((quantity = DigitPickerScreen.getTotal()) > 0) {
                  if(shopType == 0) {
                     // The cost is checked against the reserve before sending. For example, price
                     // 15 × quantity 3 = 45 against a reserve of 40 queues the message and keeps
                     // confirming true.
                     if(buyItems[cursor].getPrice() * quantity <= CharacterScreen.getReserve()) {
                        BattleCommands.sendShopBuy(group, cursor, quantity);
                        confirming = false;
                        // The screen is activated again before the wait screen begins, so it stays
                        // underneath after the reply.
                        INSTANCE.activate();
                        WaitScreen.begin("Подождите");
                        return;
                     }

                     MessageScreen.enqueue(new ColoredText(16777215, "Менее, чем сумма"));
                  } else if(shopType == 1) {
                     // For type 1 the same check uses gold instead of reserve.
                     if(buyItems[cursor].getPrice() * quantity <= CharacterScreen.getGold()) {
                        BattleCommands.sendShopBuy(group, cursor, quantity);
                        confirming = false;
                        INSTANCE.activate();
                        WaitScreen.begin("Подождите");
                        return;
                     }

                     MessageScreen.enqueue(new ColoredText(16777215, "Менее, чем сумма"));
                  }
               }
            } else {
               confirming = true;
               // The picker maximum is the item count times the free inventory cells.
               DigitPickerScreen.open(buyItems[cursor].getCount() * InventoryScreen.getFreeSlots(), 2, 136, 44);
            }
         }
      } else if(sellItems[cursor] != null) {
         // Selling has no confirmation step: the cell is cleared in the local copy and the cursor
         // index is sent as an int.
         sellItems[cursor] = null;
         PacketBuffer packet;
         (packet = BattleCommands.beginPacket((byte)0, 15)).writeInt(cursor);
         BattleCommands.endPacket();
      }

   }

   /**
    * Clears only the cursor, the confirm flag and buyItems; tab, sellItems, shopType and group
    * keep their values.
    */
   private static void reset() {
      cursor = 0;
      col = 0;
      row = 0;
      confirming = false;

      for(int i = 0; i < buyItems.length; ++i) {
         buyItems[i] = null;
      }

   }

   public final void onPointerPressed(int x, int y) {
      handleTouchPress(x, y);
   }

   public final void onPointerReleased(int x, int y) {
      int hit;
      // The first tap on a cell selects it, and a second tap on the selected cell sets state 6.
      if((hit = InventoryScreen.findSlotAt(68, 20, x, y)) >= 0) {
         if(cursor == hit) {
            GameScreen.setState(6);
         } else {
            cursor = hit;
         }
      }

      handleTouchRelease(x, y);
   }

   public final void onChoice(int tabIndex) {
      if(tabIndex == 0) {
         tab = 0;
      } else if(tabIndex == 1) {
         tab = 1;
         // A fresh copy is taken on each choice of the sell tab, so cells cleared by earlier sales
         // come back from the inventory.
         sellItems = InventoryScreen.getItemsCopy();
      }
   }
}
