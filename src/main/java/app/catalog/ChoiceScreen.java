package app.catalog;

import core.ColoredText;
import core.Drawable;
import core.GameScreen;

import javax.microedition.lcdui.Graphics;

/**
 * Экран диалоговых действий из набора.
 */
public final class ChoiceScreen extends GameScreen {
	
	/** Список пунктов меню. */
	private String[] items;
	
	
	/** Слушатель меню. */
	private Drawable listener = null;
	
	
	/** Заголовок к вариантам выбора. */
	private ColoredText title = null;	
	
	
	/** Координаты на экране. */
	private int x;
	
	
	/** Координаты на экране. */
	private int y;	
	
	
	/** Высота. */
	private int height;	
	
	/** Позиция. */
	private int selectedIndex;
	
	/** Первая видимая строка. */
	private int scrollTop;
	
	/**
	 * Создание меню.	 
	 * @param title заголовок меню
	 * @param items список пунктов
	 * @param listener слушатель
	 */
	public ChoiceScreen(ColoredText title, String[] items, Drawable listener) {
		this.items = items;
		this.listener = listener;
		
		if (title != null) {
			// A yellow copy is built; the caller's title is not recolored.
			this.title = new ColoredText(0xFFFF00, title.getText());
		}
		
		int itemCount = items.length;
		
		if(title != null) {
			itemCount++;
		}
		
		// One 35 px row per item plus one for the title, plus a 5 px margin, e.g. a title and 3
		// items give 4 * 35 + 5 = 145. From 7 rows on, the height stays 215.
		if(itemCount > 6) {
			height = 215;
		} else {
			height = itemCount * 35 + 5;
		}
		
		y = (screenHeight - height) / 2;
		x = (screenWidth - 136) / 2;
	}
	
	
	/**
	 * Открытие нового меню.	 
	 * @param title заголовок меню
	 * @param items список пунктов
	 * @param listener слушатель
	 */
	public static void show(ColoredText title, String[] items, Drawable listener) {
		ChoiceScreen scr = new ChoiceScreen(title, items, listener);
		scr.rememberCurrent();
		scr.activate();
	}
	
	
	
	/**
	 * Реакция на вверх.
	 */
	public final void onUpKey() {
		if (getState() == 1) return;
			
		selectedIndex--;
		if(selectedIndex < 0) {
			selectedIndex = 0;
		}
		
		if(scrollTop > selectedIndex) {
			scrollTop = selectedIndex;
		}
	}
	
	
	
	/**
	 * Реакция на вниз.
	 */
	public final void onDownKey() {	
		if (getState() == 2) {
			return;
		}
		selectedIndex++;
		if(selectedIndex >= items.length) {
			selectedIndex = items.length - 1;
		}
		
		// Keeps at most 5 rows visible: the selection stays within 4 rows below scrollTop.
		if (scrollTop < selectedIndex - 4) {
			scrollTop = selectedIndex - 4;
		}
	}
	
	
	/**
	 * Реакция на кнопку A.
	 */
	public final void onActionA() {
		// The menu closes first, then the listener receives the chosen index; C closes without
		// notifying it.
		restoreParent();
		listener.onChoice(selectedIndex);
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
		restoreParent();
		listener.onChoice(selectedIndex);
	}	
	
	public final void update() {
		notifyParent();
		
		drawPanelBlue(x, y, 136, height + 2);
		int curY = y + 5;
		
		if(title != null) { 
				drawPanelWhite(x + 6, curY, 124, 30);
				drawPanelOrange(x + 8, curY + 2, 120, 26);
				
				// надпись по центру
				drawLabelColored(title, x + 68, curY + 15 - GameScreen.getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
				
				curY += 35;
		}
		
		// At most 5 items are drawn, matching the scroll rule in onDownKey.
		for(int i = scrollTop; i < items.length; i++) {
			
			// пределы отрисовки
			if (i - scrollTop >= 5) {
				break;
			}
			
			if(i == selectedIndex) {
				drawPanelGray(x + 6, curY, 124, 30);
				drawShadowedTextColored(items[i], x + 68, curY + 15 - GameScreen.getFontHalfHeight(), 17, 0x0, 0xFFFFFF);
			} else {
				drawBar(x + 6, curY, 124);
				drawShadowedText(items[i], x + 68, curY + 15 - GameScreen.getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
			}
			
			curY += 35;
		}	
		
		if (scrollTop + 5 < items.length) {
			drawDownArrow(120, curY - 8);
		}

	}
	
	// процедуры управления
	
	public final void onPointerPressed(int x, int y) {
		// Converts the tap to a visible row: subtract the panel top, the title block and the
		// margin, then divide by 36 px per row. A tap above the first row maps to no row.
		y -= this.y;
		
		if(title != null) {
			y -= 31;
		}
		
		y -= 7;
		
		y = y < 0 ? -1 : y / 36;
		
		if(x >= this.x && x <= this.x + 136 && y >= 0 && y < 5 && y < items.length - scrollTop) {
			selectedIndex = scrollTop + y;
		}
	}
	
	
	public final void onPointerReleased(int x, int y) {
		y -= this.y;
		
		if(title != null) {
			y -= 31;
		}
		
		y -= 7;
		
		y = y < 0 ? -1 : y / 36;
		
		if(x >= this.x && x <= this.x + 136 && y >= 0 && y < 5 && y < items.length - scrollTop) {
			// A release inside a row sends key 6 for the row chosen on press; anywhere else it
			// sends key 7.
			GameScreen.setState(6);
		} else {
			GameScreen.setState(7);
		}
	}
	
}
