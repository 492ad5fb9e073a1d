package app.catalog;

import core.GameScreen;
import core.MainCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Окошко для выбора номера (цифра, кратная указанной позиции).
 * Этот экран показывается поверх предыдущего экрана.
 */
public final class DigitPickerScreen extends GameScreen {
	/** Экземпляр. */
	private static DigitPickerScreen instance = new DigitPickerScreen();	
	
	/** Значение. */
	private static int total;
	
	/** Максимальное разрешенное значение. */
	private static int max;
	
	/** Выбираемые цифры.*/
	private static int[] digits;
	
	/** Координаты и ширина. */
	private static int x, y, width;
	
	/** Выбранная позиция.*/
	private static int cursor = 0;
	
	/**
	 * Запуск со смещением.	 
	 * @param maxVal макимально допустимое значение
	 * @param count количество ячеек для ввода
	 * @param x координата x
	 * @param y координата y
	 */
	public static void open(int maxVal, int count, int x, int y) {
		 DigitPickerScreen.x = x;
		 DigitPickerScreen.y = y;
		 // digits[0] holds the units and digits[k] the 10^k place; total always equals their
		 // weighted sum.
		 digits = new int[count];
		 // 11 px per cell (a 10 px digit plus a 1 px gap) plus 1 px, e.g. 3 cells give 34 px.
		 width = count * 11 + 4 - 3;
		 
		 // запоминание заднего экрана
		 instance.rememberCurrent();
		 instance.activate();
		 
		 total = 0;
		 cursor = 0;
		 max = maxVal;
	}
	
	
	/**
	 * Реакция на влево.
	 */
	public final void onLeftKey() {
		if (getState() == 3) return;
		// Left moves to a higher place, which is drawn further left.
		if(cursor < digits.length - 1) {
			cursor++;
		}
	}
	
	/**
	 * Реакция на вправо.
	 */
	public final void onRightKey() {
		if (getState() == 4) return;
		if(cursor > 0) {
			cursor--;
		}
	}
	
	/**
	 * Реакция на вверх.
	 */
	public final void onUpKey() {
		if (getState() == 1) return;
		if(digits[cursor] > 0) {
			// Place value 10^cursor, e.g. cursor 2 gives 100.
			int mult = 1;
			for(int i = 0; i < cursor; i++) {
				mult *= 10;
			}
			int tot = total - mult;
			if(tot <= max) {
				digits[cursor]--;
				total = tot; 
			}
		}
	}
	
	
	
	/**
	 * Реакция на вниз.
	 */
	public final void onDownKey() {
		if (getState() == 2) {
			return;
		}
		if(digits[cursor] < 9) {
			int mult = 1;
			for(int i = 0; i < cursor; i++) {
				mult *= 10;
			}
			int tot = total + mult;
			// A step that would exceed max is refused, e.g. with max 250, total 200 and cursor 2,
			// the step to 300 is rejected.
			if(tot <= max) {
				digits[cursor]++;
				total = tot; 
			}
		}
	}
	
	
	/**
	 * Реакция на кнопку A.
	 */
	public final void onActionA() {
		// Action keys go to the screen underneath, which reads the result through getTotal().
		getParent().onActionA();
	}
	
	
	/**
	 * Реакция на кнопку C.
	 */
	public final void onActionC() {
		getParent().onActionC();
	}
	
	
	/**
	 * Реакция на кнопку B.
	 */
	public final void onActionB() {
		getParent().onActionB();
	}
	
	public final void update() {		
		notifyParent();
		drawPanelWhite(x, y, width + 3, 20);
		int curX = x + 3;
		int curY = y + 3;
		// Drawn from the highest place down, so the number reads left to right.
		for(int i = digits.length - 1; i >= 0; i--) {
			drawImageRegion(digitStrip, 10 * digits[i], 0, 10, 14, Sprite.TRANS_NONE, curX, curY, Graphics.TOP | Graphics.LEFT);
			if(i == cursor) {
				// The markers above and below the cursor shift by 1 px with the blink.
				if(MainCanvas.isBlinkOn()) {
					drawImage(digitMarkAbove, curX - 1, y - 11, Graphics.TOP | Graphics.LEFT);
					drawImage(digitMarkBelow, curX - 1, y + 20, Graphics.TOP | Graphics.LEFT);
				} else {
					drawImage(digitMarkAbove, curX - 1, y - 12, Graphics.TOP | Graphics.LEFT);
					drawImage(digitMarkBelow, curX - 1, y + 21, Graphics.TOP | Graphics.LEFT);
				}
			}
			curX += 11;
		}
	}
	
	
	
	/**
	 * Получение выбранного значения.
	 * @return выбранное значение
	 */
	public static int getTotal() {
		return total;
	}
	
	
	// процедуры управления
	
	
	public final void onPointerPressed(int x, int y) {
		handleTouchPress(x, y);
	}
	
	
	public final void onPointerReleased(int x, int y) {
		handleTouchRelease(x, y);
	}

}
