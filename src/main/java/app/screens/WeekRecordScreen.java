package app.screens;

import core.GameScreen;

import app.io.PacketBuffer;

import javax.microedition.lcdui.Graphics;

public final class WeekRecordScreen extends GameScreen {
  
  private int[][][] records = new int[2][][];
  private String[] lines = new String[ 236 / (getFontHeight()+2) ];
  private int weekIndex;
  private int offset;
  
  public WeekRecordScreen(PacketBuffer in) {
    //read records from 2 weeks
    for (int i=0; i<2; i++) {
      int num = in.readInt();
      records[i] = new int[ num ][ 5 ];
      for (int j=0; j<num; j++) {
        records[i][j][0] = in.readByte();
        records[i][j][1] = in.readByte();
        records[i][j][2] = in.readByte();
        records[i][j][3] = in.readByte();
        records[i][j][4] = in.readInt();
      }
    }
    
    //make text for display
    for (int i=0; i<lines.length  &&  i<records[0].length; i++) {
      StringBuffer sb = new StringBuffer();
      sb.append(records[0][i][0]);
      sb.append('月');
      sb.append(records[0][i][1]);
      sb.append('日');
      sb.append(records[0][i][2]);
      sb.append(':');
      sb.append(records[0][i][3]);
      sb.append("<Потребл.");
      sb.append(records[0][i][4]);
      sb.append('>');
      lines[i] = sb.toString();
    }
    
    weekIndex = 0;
    rememberCurrent();
  }
  
  //###################################
  
  public final void onUpKey() {
    if (getState() == 1)
      return;
    
    if (offset == 0)
      return;
    
    if (offset-lines.length >= 0)
      offset -= lines.length;
    else
      offset = 0;
    for (int i=0; i<lines.length; i++) {
      if (i+offset < records[weekIndex].length) {
        StringBuffer sb = new StringBuffer();
        sb.append(records[weekIndex][i+offset][0]);
        sb.append('月');
        sb.append(records[weekIndex][i+offset][1]);
        sb.append('日');
        sb.append(records[weekIndex][i+offset][2]);
        sb.append(':');
        sb.append(records[weekIndex][i+offset][3]);
        sb.append("<Потребл.");
        sb.append(records[weekIndex][i+offset][4]);
        sb.append('>');
        lines[i] = sb.toString();
      }
      else
        lines[i] = null;
    }
  }
  
  //#######
  
  public final void onDownKey() {
    if (getState() == 2)
      return;

    if (offset+lines.length >= records[weekIndex].length)
      return;
    offset += lines.length;

    for (int i=0; i<lines.length; i++) {
      if (i+offset < records[weekIndex].length) {
        StringBuffer sb = new StringBuffer();
        sb.append(records[weekIndex][i+offset][0]);
        sb.append('月');
        sb.append(records[weekIndex][i+offset][1]);
        sb.append('日');
        sb.append(records[weekIndex][i+offset][2]);
        sb.append(':');
        sb.append(records[weekIndex][i+offset][3]);
        sb.append("<Потребл.");
        sb.append(records[weekIndex][i+offset][4]);
        sb.append('>');
        lines[i] = sb.toString();
      }
      else
        lines[i] = null;
    }
  }
  
  //#######
  
  public final void onActionA() {
    if (weekIndex == 0)
      weekIndex = 1;
    else
      weekIndex = 0;
    offset = 0;
    for (int i=0; i<lines.length; i++) {
      if (i < records[weekIndex].length) {
        StringBuffer sb = new StringBuffer();
        sb.append(records[weekIndex][i][0]);
        sb.append('月');
        sb.append(records[weekIndex][i][1]);
        sb.append('日');
        sb.append(records[weekIndex][i][2]);
        sb.append(':');
        sb.append(records[weekIndex][i][3]);
        sb.append("<Потребл.");
        sb.append(records[weekIndex][i][4]);
        sb.append('>');
        lines[i] = sb.toString();
      }
      else
        lines[i] = null;
    }
  }
  
  //#######
  
  public final void onActionC() {
    restoreParent();
  }
  
  //#######
  
  public final void update() {
    drawPanelBlue(0, 0, screenWidth, screenHeight);
    drawPanelDark(7, 7, 226, 272);
    drawPanelGray(32, 10, 178, 28);
    if (weekIndex == 0)
      drawShadowedText("Потреб. записи этой недели", 120, 24-getFontHalfHeight(), Graphics.TOP|Graphics.HCENTER, 0xFFFF00);
    else
      drawShadowedText("Послед. неделя, потребит. рекорды", 120, 24-getFontHalfHeight(), Graphics.TOP|Graphics.HCENTER, 0xFFFF00);

    int y = 41;
    for (int i=0; i<lines.length; i++) {
      if (lines[i] != null) {
        drawText(lines[i], 15, y, Graphics.TOP|Graphics.LEFT, 0xFFFFFF);
        y += (getFontHeight()+2);
      }
    }
    if (offset != 0)
      drawUpArrow(225, 41);
    if (offset+lines.length < records[weekIndex].length)
      drawDownArrow(225, 270);

    if (weekIndex == 0)
      drawFooter("Неделя", "", "Назад");
    else
      drawFooter("Эта неделя", "", "Назад");
  }
  
  //#######
  
  public final void onPointerPressed(int x, int y) {
    handleTouchPress(x, y);
  }
  
  public final void onPointerReleased(int x, int y) {
    handleTouchRelease(x, y);
  }
  
}
