/*
 * Shows a three-field form for the old password, the new password and its confirmation, drawn as
 * rows 55 pixels apart. Arrow keys or a tap choose the row, B opens TextInputScreen, and
 * commandAction stores the typed text in that row once it passes an alphanumeric check. A sends
 * the old and new passwords in ShopCommands packet 2/23, but only when the new password and its
 * confirmation are at least 3 characters long and equal. show builds a fresh instance each time,
 * so every field starts out null.
 */
package app.screen2;

import app.catalog.MessageScreen;
import app.catalog.TextInputScreen;
import app.catalog.WaitScreen;
import app.io.PacketBuffer;
import core.ColoredText;
import core.GameGraphics;
import core.GameScreen;
import core.MainCanvas;
import shop.ShopCommands;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class PasswordScreen extends GameScreen implements CommandListener {
   
   private static final String[] labels = new String[]{"Оригинал. пароль", "Новый пароль", "Ввод"};
   /**
    * Slots 0 old, 1 new and 2 confirmation; each stays null until text is entered.
    */
   private String[] passwords;
   /**
    * Row being edited, kept in 0..2 by the key handlers and set directly by taps.
    */
   private int selected;

   public PasswordScreen() {
      this.passwords = new String[3];
   }

   public final void update() {
      drawPanelBlue(0, 0, screenWidth, screenHeight);
      GameScreen.drawPanelDark(7, 7, 226, 272);
      int y = 20;

      for(int row = 0; row < 3; ++row) {
         GameScreen.drawPanelBlue(10, y, 220, 32);
         GameScreen.drawPanelDark(90, y + 3, 135, 26);
         drawShadowedText(labels[row], 52, y + 16 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
         // The caret goes 95 pixels plus the text width from the left, just past text drawn at
         // x=94; text 40 pixels wide puts it at x=135.
         if (this.selected == row && MainCanvas.isBlinkOn()) {
            if (this.passwords[row] != null) {
               GameGraphics.fillRect(getFont().stringWidth(this.passwords[row]) + 95, y + 16 - getFontHalfHeight(), 1, getFontHeight(), 65280);
            } else {
               GameGraphics.fillRect(95, y + 16 - getFontHalfHeight(), 1, getFontHeight(), 65280);
            }
         }

         if (this.passwords[row] != null) {
            drawText(this.passwords[row], 94, y + 16 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
         }

         y += 55;
      }

      drawShadowedText("The first to set up password security lock", 12, 170, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
      drawShadowedText("The players do not have to fill in the original password,", 12, 172 + getFontHeight(), Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
      drawShadowedText("Чтобы изм. пароль, введите правильно", 12, 174 + (getFontHeight() << 1), Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
      drawShadowedText("Исходный код пароля", 12, 176 + getFontHeight() * 3, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
      this.drawFooter("OK", "Ввод", "Отмена");
   }

   public final void onUpKey() {
      if (this.getState() == 1) {
      }
      else {
         --this.selected;
         if (this.selected < 0) {
            this.selected = 0;
         }

      }
   }

   public final void onDownKey() {
      if (this.getState() == 2) {
      }
      else {
         ++this.selected;
         if (this.selected > 2) {
            this.selected = 2;
         }

      }
   }

   /**
    * The old password may be left empty and is then sent as a zero length. The confirmation is
    * only compared and is never sent.
    */
   public final void onActionA() {
      String oldPassword = this.passwords[0];
      String newPassword = this.passwords[1];
      String confirmation = this.passwords[2];
      if (newPassword != null && newPassword.length() >= 3 && confirmation != null && confirmation.length() >= 3) {
         if (!newPassword.equals(confirmation)) {
            MessageScreen.enqueue(new ColoredText("Пароль и подтверждение несовместимы"));
         } else {
            WaitScreen.begin("Подождите");
            PacketBuffer packet = ShopCommands.beginPacket((byte)2, 23);
            // an absent string is sent as a zero length
            if (oldPassword == null) {
               packet.writeShort((short)0);
            } else {
               packet.writeUtf16(oldPassword);
            }

            if (newPassword == null) {
               packet.writeShort((short)0);
            } else {
               packet.writeUtf16(newPassword);
            }

            ShopCommands.endPacket();
         }
      } else {
         MessageScreen.enqueue(new ColoredText("Номер аккаунта, код безопасности или нов. пароль не может быть менее 3 символов"));
      }
   }

   public final void onActionC() {
      this.restoreParent();
   }

   public final void onActionB() {
      // This screen is the command listener, so the typed result comes back through commandAction.
      TextInputScreen.open("Вход:", 11, this);
   }

   /**
    * One character outside 0–9, A–Z and a–z rejects the whole entry and keeps the previous value.
    * Empty text passes the check and is stored, and A then refuses it as too short.
    */
   public final void commandAction(Command command, Displayable displayable) {
      String text = TextInputScreen.getText();
      char[] chars = text.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         if ((chars[i] < '0' || chars[i] > '9') && (chars[i] < 'A' || chars[i] > 'Z') && (chars[i] < 'a' || chars[i] > 'z')) {
            MessageScreen.enqueue(new ColoredText("Введены недопустимые символы(только буквы и цифры)"));
            return;
         }
      }

      this.passwords[this.selected] = text;
   }

   public final void onPointerPressed(int x, int y) {
      if (y - 20 >= 0) {
         int row;
         // Rows are 55 px apart starting at y=20, as update draws them, so y=80 gives
         // (80-20)/55 = 1. Taps below the third row are ignored.
         if (x >= 10 && x <= 230 && (row = (y - 20) / 55) < 3) {
            this.selected = row;
         }
      }

      this.handleTouchPress(x, y);
   }

   /**
    * A release on the same row region sets state 6, after the press has already selected that row.
    */
   public final void onPointerReleased(int x, int y) {
      if (y - 20 >= 0) {
         int row;
         if (x >= 10 && x <= 230 && (row = (y - 20) / 55) < 3) {
            GameScreen.setState(6);
         }
      }

      this.handleTouchRelease(x, y);
   }

   /**
    * A new instance is built each time, so no earlier entry carries over.
    */
   public static void show() {
      PasswordScreen screen = new PasswordScreen();
      screen.rememberCurrent();
      screen.activate();
   }
}
