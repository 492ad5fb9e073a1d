package app.catalog;

import core.ColoredText;
import core.Drawable;
import core.GameScreen;
import core.TextLayout;

import javax.microedition.lcdui.Graphics;

/**
 * Список, начинающийся текстовым сообщением.
 */
public final class TextListScreen extends GameScreen {
	
	/** Ширина окна.*/
	private static int width = (screenWidth / 16) * 13;
	
	/** Высота окна.*/
	private static int height;
	
	/** Количество строк на экран без прокрутки. */
	private final static int maxRows = ((screenHeight / 16) * 13 - 20) / (GameScreen.getFontHeight() + 2);
	
	/** Координаты. */
	private int x, y;
	
	/** Общее количество строк (текст и пункты). */
	private int rowCount;	
	
	/** Тексты. */
	private TextLayout text;
	
	/** Список пунктов. */
	private String[] items;
	
	/** Слушатель. */
	private Drawable listener;
	
	/** Выбранная строка. */
	private int selected;
	
	/** Первая покаываемая строка. */
	private int scrollTop;
	
	
	
	
	/**
	 * Создание меню.	 
	 * @param text текст
	 * @param items список пунктов
	 * @param listener слушатель
	 */
	public TextListScreen(String text, String[] items, Drawable listener) {
		this.items = items;		
		this.listener = listener;
		
		
		
		this.text = new TextLayout(new ColoredText(0x0, text), width - 20);	
		
		// Text lines and items share one row index. Rows 0 to lineCount - 1 are text, and item k
		// sits at row lineCount + k.
		rowCount = this.text.getLineCount() + items.length;
		// The selection starts on the first item. When the text alone fills the window, it starts
		// on row maxRows, so Down first scrolls through the text.
		if (rowCount <= maxRows) {
			height = rowCount * (GameScreen.getFontHeight() + 2) + 14;
			selected = this.text.getLineCount();
		} else {
			height = maxRows * (GameScreen.getFontHeight() + 2) + 14;
			if (this.text.getLineCount() < maxRows) {
				selected = this.text.getLineCount();
			} else {
				selected = maxRows;
			}
		}
		
		x = (screenWidth - width) / 2;	
		y = (screenHeight - height) / 2;
		
		scrollTop = 0;
		
		// The screen underneath is recorded here, in the constructor, not in show().
		rememberCurrent();
	}
	
	
	/**
	 * Открытие нового меню.
	 * @param text текст
	 * @param items список пунктов
	 * @param listener слушатель
	 */
	public static void show(String text, String[] items, Drawable listener) {
		TextListScreen scr = new TextListScreen(text, items, listener);
		scr.activate();
	}
	
	
	/**
	 * Реакция на вверх.
	 */
	public final void onUpKey() {
		if (getState() == 1) return;
		
		// Inside the text, Up only scrolls back; among the items it never moves above the first
		// item.
		if (selected > 0 && selected < text.getLineCount()) {
			// прокрутка текстовой части
			if (scrollTop > 0) {
				scrollTop--;
			}
		} else if (selected > text.getLineCount()) {
			selected--;
		}
		
		if(scrollTop > selected) {
			scrollTop = selected;
		}
	}
	
	
	
	/**
	 * Реакция на вниз.
	 */
	public final void onDownKey() {
		if (getState() == 2) {
			return;
		}
		
		if(selected < rowCount - 1) {
			selected++;
		}
		
		// Keeps the selection on the last visible row at most, e.g. maxRows 10 and selected 12
		// give scrollTop 3.
		if (selected - scrollTop >= maxRows - 1) {
			scrollTop = selected - maxRows + 1;
		}
	}
	
	
	/**
	 * Реакция на кнопку A.
	 */
	public final void onActionA() {
		// Rows inside the text cannot be chosen; the listener receives the item index, not the
		// row.
		if (selected >= text.getLineCount()) {
			restoreParent();
			listener.onChoice(selected - text.getLineCount());
			clear();
		}
	}
	
	/**
	 * Реакция на кнопку C.
	 */
	public final void onActionC() {
		// Cancel works only once the selection is on an item, and the listener is not told.
		if (selected >= text.getLineCount()) {
			restoreParent();
			clear();
		}
	}
	
	/**
	 * Реакция на кнопку B.
	 */
	public final void onActionB() {
		onActionA();
	}	
	
	public final void update() {
		notifyParent();
		
 		drawPanelBlue(x, y, width, height);
		drawPanelGray(x + 3, y + 3, width - 6, height - 6);
		
		int curY = y + 7;
		// draw returns the height the text used, so the items start right below the visible text
		// lines.
		curY += text.drawWrapped(x + 7, curY, scrollTop, y + height);
		
		
		int i = scrollTop > text.getLineCount() ? scrollTop : text.getLineCount();
		for(; i < rowCount; i++) {
			
			if (i - scrollTop >= maxRows) {
				break;
			}
			
			if(i == selected) {
				fillRect(x + 5, curY, width - 10, GameScreen.getFontHeight(), 0x6699FF);
				drawShadowedText(items[i - text.getLineCount()], x + 10, curY, Graphics.TOP | Graphics.LEFT, 0xFF9900);
			} else {
				drawShadowedText(items[i - text.getLineCount()], x + 10, curY, Graphics.TOP | Graphics.LEFT, 0xCCCCCC);
			}	
			
			curY += (GameScreen.getFontHeight() + 2);
		}
		
		if(i < rowCount) {
			drawDownArrow(screenWidth / 2, y + height - 8);
		}
		
	}
	
	
	/**
	 * Освобождение ресурсов.
	 */
	private void clear() {
		// Drops references once the menu has closed.
		text = null;
		items = null;
		listener = null;
	}
	
	// процедуры управления	
	public final void onPointerPressed(int x, int y) {
		handleTouchPress(x, y);
	}
	
	public final void onPointerReleased(int x, int y) {
		handleTouchRelease(x, y);
	}

}
