package app.screens;

import app.catalog.WaitScreen;

import core.GameScreen;

import app.io.PacketBuffer;

import account.AccountCommands;

import javax.microedition.lcdui.Graphics;

public final class ChoiceMenu extends GameScreen {
  
  private String[] items = null;
  private int selectedIndex = 0;
  private int listY;
  
  private ChoiceMenu(PacketBuffer in) {
    int itemsNum = in.readInt();
    items = new String[ itemsNum ];
    for (int i=0; i<items.length; i++)
      items[i] = in.readUtf8();
    listY = 16;
  }
  

  public static void open(PacketBuffer in) {
    ChoiceMenu mnu = new ChoiceMenu(in);
    mnu.rememberCurrent();
    mnu.activate();
  }
  
  
  //###################################
  
  public final void onUpKey() {
    if (getState() == 1)
      return;
    
    if (selectedIndex > 0)
      selectedIndex--;
  }
  
  //#######
  
  public final void onDownKey() {
    if (getState() == 2)
      return;
    
    if (selectedIndex < items.length-1)
      selectedIndex++;
  }
  
  //#######
  
  public final void onActionC() {
    restoreParent();
  }
  
  //#######
  
  public final void onActionB() {
    if (selectedIndex < 0  ||  selectedIndex >= items.length)
      return;
    
    WaitScreen.begin("Подождите");
    PacketBuffer out = AccountCommands.beginPacket((byte) 126, 7);
    out.writeInt(selectedIndex);
    AccountCommands.endPacket();
  }
  
  //#######
  
  public final void update() {
    drawPanelBlue(0, 0, screenWidth, screenHeight);
    drawPanelDark(7, 7, 226, 272);
    
    int y = listY;
    
    for (int j=0; j<items.length; j++) {
      if (j == selectedIndex)
        drawPanelWhite(20, y, 200, 28);
      else
        drawPanelGray(20, y, 200, 28);
      
      drawShadowedTextColored(items[j], 120, y + 14 - getFontHalfHeight(), Graphics.HCENTER|Graphics.TOP, 0xFFFF00, 0);
      
      y += 38;
    }//for - all items
    
    drawFooter("", "Выбрать", "Отмена");
  }
  
  //#######
  
  public final void onPointerPressed(int x, int y) {
    handleTouchPress(x, y);
  }
  
  //#######
  
  public final void onPointerReleased(int x, int y) {
    int j = (y-listY) / 38;
    if (x>=20 && x<=220 && y>=listY && j<items.length) {
      if (selectedIndex == j)
        GameScreen.setState(6);
      else
        selectedIndex = j;
    }
    handleTouchRelease(x, y);
  }
  
  //#######
  
}
