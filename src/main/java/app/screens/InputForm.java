package app.screens;

import app.catalog.WaitScreen;

import core.MainCanvas;

import app.io.PacketBuffer;

import app.io.ResultScreen;

import account.AccountCommands;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputForm implements CommandListener {

  private static Command resultCommand = new Command("Результат", Command.OK, 1);
  private static Command exitCommand = new Command("Выйти", Command.EXIT, 1);
  
  
  private long keyA, keyB;
  
  private Form form = new Form("");
  
  private int mode;
  
  private String[] labels;
  private String[] values;
  private int cardId;
  
  private Displayable returnScreen = null;
  private ChoiceGroup amountChoice = null;
  private ChoiceGroup authorChoice = null;
  private TextField cardField = null;
  private TextField passwordField = null;
  
  private InputForm(PacketBuffer in) {
    keyA = in.readLong();
    keyB = in.readLong();
    mode = in.readInt();
    
    if (mode == 0) {
      int flags = in.readInt();
      if (flags == 1)
        form.append(in.readUtf8());
      
      //amounts
      int amountsNum = in.readInt();
      labels = new String[ amountsNum ];
      values = new String[ amountsNum ];
      String[] strings = new String[ amountsNum ];
      for (int i=0; i<amountsNum; i++) {
        labels[i] = in.readUtf8();
        strings[i] = in.readUtf8();
        values[i] = in.readUtf8();
      }

      flags = in.readInt();
      if (flags == 1)
        form.append(in.readUtf8());
      amountChoice = new ChoiceGroup("Сумма результата", ChoiceGroup.POPUP, strings, null);
      form.append(amountChoice);
    }
    else if (mode == 1) {
      cardId = in.readInt();
      
      int flags = in.readInt();
      if (flags == 1)
        form.append(in.readUtf8());
      

      //vouchers
      int banksNum = in.readInt();
      String[] banks = new String[ banksNum ];
      for (int i=0; i<banks.length; i++)
        banks[i] = in.readUtf8();
      authorChoice = new ChoiceGroup("Выбор ваучера", ChoiceGroup.POPUP, banks, null);
      if (banks.length > 0)
        form.append(authorChoice);
      
      //amounts
      int amountsNum = in.readInt();
      String[] strings = new String[ amountsNum ];
      for (int i=0; i<strings.length; i++)
        strings[i] = in.readUtf8();
      amountChoice = new ChoiceGroup("Выбор суммы", ChoiceGroup.POPUP, strings, null);
      if (strings.length > 0)
        form.append(amountChoice);

      //CardID
      flags = in.readInt();
      if (flags == 1) {
        cardField = new TextField("Карта", "", 99, TextField.ANY);
        form.append(cardField);
      }

      //Password
      flags = in.readInt();
      if (flags == 1) {
        passwordField = new TextField("Пароль", "", 99, TextField.ANY);
        form.append(passwordField);
      }
      
      flags = in.readInt();
      if (flags == 1)
        form.append(in.readUtf8());
    }//if - mode
    
    form.addCommand(resultCommand);
    form.addCommand(exitCommand);
    form.setCommandListener(this);
    returnScreen = MainCanvas.getCurrentDisplayable();
    MainCanvas.showDisplayable(form);
  }
  
  
  public static void show(PacketBuffer in) {
    new InputForm(in);
  }
  
  
  //############
  
  public final void commandAction(Command c, Displayable disp) {
    if (c == resultCommand) {
      
      if (mode == 0) {
        int index = amountChoice.getSelectedIndex();
        new ResultScreen(labels[index], values[index]);
        MainCanvas.showDisplayable(returnScreen);
        MainCanvas.setCurrentScreen(MainCanvas.getCurrentScreen());
      }
      else if (mode == 1) {
        //check the card
        String cardStr = null;
        if (cardField != null) {
          cardStr = cardField.getString();
          if (cardStr==null || cardStr.length()==0) {
            MainCanvas.showAlert(new Alert("Ошибка", "Номер карты не может быть пустым", null, AlertType.ERROR), form);
            return;
          }
        }
        String password = null;
        if (passwordField != null) {
          password = passwordField.getString();
          if (password==null || password.length()==0) {
            MainCanvas.showAlert(new Alert("Ошибка", "Пароль не может быть пустым", null, AlertType.ERROR), form);
            return;
          }
        }
        
        //encrypt and send card and password
        if (cardStr != null  ||  password != null) {
          int[] cardNums = null;
          int[] passwordNums = null;
          if (cardStr != null) {
            byte[] bytes = null;
            try {
              bytes = cardStr.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {}
            cardNums = new int[ bytes.length ]; 
            for (int i=0; i<bytes.length; i++) {
              int x = ((int)bytes[i]) << 8 | (new Random().nextInt() & 0xFF);
              long a = powMod(x, keyA, keyB);
              cardNums[i] = (int) a;
            }
          }
          if (password != null) {
            byte[] bytes = null;
            try {
              bytes = password.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {}
            passwordNums = new int[ bytes.length ]; 
            for (int i=0; i<bytes.length; i++) {
              int x = ((int)bytes[i]) << 8 | (new Random().nextInt() & 0xFF);
              long a = powMod(x, keyA, keyB);
              passwordNums[i] = (int) a;
            }
          }

          AccountCommands.sendSyncData(cardId, authorChoice.getSelectedIndex(), amountChoice.getSelectedIndex(), cardNums, passwordNums);
          MainCanvas.showDisplayable(returnScreen);
          MainCanvas.setCurrentScreen(MainCanvas.getCurrentScreen());
          WaitScreen.begin("Подождите");
        }
      }

    }
    else {
      MainCanvas.showDisplayable(returnScreen);
      MainCanvas.setCurrentScreen(MainCanvas.getCurrentScreen());
    }
  }
  
  //#######
  
  private static long powMod(long a, long mod, long pow) {
    long result = a % mod;
		for (long p=pow; p>1; p--)
			result = a*result % mod;
		return result;
  }
  
}
