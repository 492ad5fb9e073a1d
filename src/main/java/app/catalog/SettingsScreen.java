/*
 * Keeps a server-supplied array of on/off flags and lets the user edit a copy of it in a scrolling
 * checkbox list. load must run before revert or any key handling, because it creates both arrays.
 * revert copies the saved flags into the pending copy and opens the screen. A sends the pending
 * copy to the server, then saves and applies it, but only when it differs; C closes without
 * saving, and B toggles the selected flag. applySettings pushes flags 0, 6, 7 and 8 into display
 * options.
 */
package app.catalog;

import app.io.PacketBuffer;
import core.Avatar;
import core.GameGraphics;
import core.GameScreen;
import shop.ShopCommands;

import javax.microedition.lcdui.Graphics;

/**
 * В этом окне можно настраивать параметры, требующие обмена с сервером.
 */
public final class SettingsScreen extends GameScreen {
	
	/**
	 * Rows that fit in 220 px at the font height plus 4 px each; with a 16 px font that is 220 /
	 * 20 = 11 rows.
	 */
	private static int visibleRows = 220 / (GameScreen.getFontHeight() + 4);
	
	/** Экземпляр. */
	private static SettingsScreen instance = new SettingsScreen();
	
	/** Признаки настроек. */
	private static byte[] savedSettings;
	
	/** Признаки настроек. */
	private static byte[] pendingSettings;
	
	/** Текущее выбранное меню. */
	private int selected = 0;
	
	/** Первая видимая строка списка. */
	private int scrollOffset = 0;
	
	/** Список визуализации. */
	private String[] options = { "Показать имена игрока", "Отображ. тек. чата", "Показать мир чата", "Можно добавить в друзья", "Номер Qiecuo", "Торговля лицензиями", "HD шрифты", "Показать производ. тлф.", "Показать время" };	
	
	
	/**
	 * Получение настроек от сервера.
	 * @param buf буфер, содержащий настройки
	 */
	public static void load(PacketBuffer buf) {
		// The first byte gives the flag count and that many bytes follow; applySettings reads
		// indexes up to 8, and the list indexes up to the option count.
		savedSettings = new byte[buf.readByte()];		
		pendingSettings = new byte[savedSettings.length];
		
		buf.readBytes(savedSettings);
		
		applySettings();
	}
	
	
	/**
	 * Открытие окна настроек с текущими сохраненными значениями.
	 */
	public static void revert() {
		instance.rememberCurrent();
		instance.activate();
		// Copying after activation makes pending equal saved, so pressing A without toggling
		// anything sends no packet.
		System.arraycopy(savedSettings, 0, pendingSettings, 0, savedSettings.length);
	}
	
	/**
	 * Применение сохраненных настроек.
	 */
	private static void applySettings() {
		// Any positive byte means on; zero or a negative byte means off.
		if (savedSettings[0] > 0) {
			Avatar.setShowNames(true);
		} else {
			Avatar.setShowNames(false);
		}		
		if (savedSettings[6] > 0) {
			GameGraphics.setShadowEnabled(true);
		} else {
			GameGraphics.setShadowEnabled(false);
		}
		if (savedSettings[7] > 0) {
			app.menu.GameScreen.setShowRoute(true);
		} else {
			app.menu.GameScreen.setShowRoute(false);
		}
		if (savedSettings[8] > 0) {
			app.menu.GameScreen.setShowTime(true);
		} else {
			app.menu.GameScreen.setShowTime(false);
		}
	}
	
	
	/**
	 * Реакция на вверх.
	 */
	public final void onUpKey() {
		if (getState() == 1) return;
		
		selected--;
		if (selected < 0) {
			selected = 0;
		}
		
		if (scrollOffset > selected) {
			scrollOffset = selected;
		}
	}
	
	
	
	/**
	 * Реакция на вниз.
	 */
	public final void onDownKey() {
		if (getState() == 2) {
			return;
		}
		if (selected < options.length - 1) {
			selected++;
		}
		
		// Scrolls one row once the selection passes the window; with 11 visible rows, selecting
		// row 11 at offset 0 gives offset 1.
		if (selected - scrollOffset >= visibleRows) {
			scrollOffset++;
		}
	}
	
	
	/**
	 * Реакция на кнопку A.
	 */
	public final void onActionA() {
		boolean modified = false;
		
		for (int i = 0; i < savedSettings.length; i++) {
			if (savedSettings[i] != pendingSettings[i]) {
				modified = true;
				break;
			}
		}
		
		if (modified) {
			// The payload mirrors the layout load reads: a count byte, then the flags.
			PacketBuffer buf = ShopCommands.beginPacket((byte) 2, 12);		
			buf.writeByte((byte) pendingSettings.length);
			buf.writeBytes(pendingSettings);			
			ShopCommands.endPacket();
			
			// Saved flags change only after sending, so the next revert starts from the confirmed
			// values.
			System.arraycopy(pendingSettings, 0, savedSettings, 0, savedSettings.length);
			
			applySettings();
		}
				
		restoreParent();		
	}
	
	
	/**
	 * Реакция на кнопку C.
	 */
	public final void onActionC() {
		restoreParent();
	}
	
	
	/**
	 * Реакция на кнопку B.
	 */
	public final void onActionB() {
		// Writes only 0 or 1, whatever positive value the server sent.
		if (pendingSettings[selected] > 0) {
			pendingSettings[selected] = 0;
		} else {
			pendingSettings[selected] = 1;
		}
	}	
	
	
	public final void update() {
		drawPanelBlue(0, 0, screenWidth, screenHeight);
		drawPanelDark(5, 5, 240 - 10, 284 - 10);
		drawPanelWhite(32, 14, 210 - 32, 40 - 14);
		
		drawShadowedText("Настройки", 120, 27 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
		
		int y = 50;
		
		for (int i = scrollOffset; i < options.length; i++) {			
			// Stops once the next row would cross y 276 minus the font height, inside the dark
			// panel.
			if (y > 276 - GameScreen.getFontHeight()) {
				break;
			}
			
			if (selected == i) {
				fillRect(32, y + GameScreen.getFontHalfHeight() - GameScreen.getFontHeight() / 8, 210 - 32, GameScreen.getFontHalfHeight() / 2, 0x00FF00);
				drawShadowedText(options[i], 62, y, Graphics.TOP | Graphics.LEFT, 0xFFFF00);
			} else {
				drawShadowedText(options[i], 62, y, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
			}	
			
			
			// флажок
			drawRect(32, y, GameScreen.getFontHeight() - 1, GameScreen.getFontHeight() - 1, 0x333333);
			drawRect(33, y + 1, GameScreen.getFontHeight() - 3, GameScreen.getFontHeight() - 3, 0x6699FF);
			fillRect(34, y + 2, GameScreen.getFontHeight() - 4, GameScreen.getFontHeight() - 4, 0x000000);
			
			// The inner green square shows the pending value, which may not yet be confirmed.
			if (pendingSettings[i] > 0) {
				drawRect(35, y + 3, GameScreen.getFontHeight() - 7, GameScreen.getFontHeight() - 7, 0xFFFFFF);
				fillRect(36, y + 4, GameScreen.getFontHeight() - 8, GameScreen.getFontHeight() - 8, 0x00FF00);
			}
			
			y += (GameScreen.getFontHeight() + 4);			
		}
		
		if (scrollOffset > 0) {
			drawUpArrow(220, 50);
		}
		
		// Shown while rows remain below the visible window.
		if (options.length - scrollOffset > visibleRows) {
			drawDownArrow(220, 260);
		}
		
		drawFooter("OK", "Выбрать", "Отмена");
	}
	
	
	// процедуры управления
	
	public final void onPointerPressed(int x, int y) {
		handleTouchPress(x, y);
	}
	
	public final void onPointerReleased(int x, int y) {
		handleTouchRelease(x, y);
	}
	
}
