package app.catalog;

import app.io.NetworkManager;
import core.ColoredText;
import core.GameScreen;
import core.MainCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Экран ожидания.
 * Имеет ограничение по времени.
 */
public final class WaitScreen extends GameScreen {	
	
	/** Экземпляр. */
	private static WaitScreen instance = new WaitScreen();
	
	/** Высота окна ожидания.*/
	private static int height = 100;
	
	/** Ширина окна ожидания.*/
	private static int width = 180;
	
	/** Размер точки.*/
	private static int dotSize = 3;
	
	/** Координаты.*/
	private static int x = (screenWidth - width) / 2;
	
	/** Координаты.*/
	private static int y = (screenHeight - height) / 2;
	
	/** Координаты.*/
	private static int textX = screenWidth / 2;
	
	/** Координаты.*/
	private static int textY = screenHeight / 2 - (GameScreen.getFontHalfHeight());
	
	/** Координаты.*/
	private static int dotRowX = x + (width - (dotSize + 4 << 4) + 4) / 2;
	
	/** Координаты.*/
	private static int dotRowY = y + height - 15;
	
	/** Сообщение для пользователя.*/
	private static String msg;
	
	/** Строки сообщения. */
	private static String[] lines;	
	
	/** Время запуска.*/
	private static long startTime = 0;
	
	/** Кадр.*/
	private static int frame;

	/** Активное ли окно.*/
	private static boolean visible = false;
	
	/** Завершение. */
	private static boolean over = false;
	
	private WaitScreen() {
	}
	
	/**
	 * Запуск ожидания.
	 * @param message сообщение
	 */
	public static void begin(String message) {
		msg = message;
		lines = null;
		// Each begin() restarts the 60 s timeout.
		startTime = System.currentTimeMillis();
		visible = true;
	}
	
	/**
	 * Запуск ожидания перед завершением игры.
	 */
	public static void finish() {
		startTime = System.currentTimeMillis();
		visible = true;
		// Within this class over is never cleared, so hide() stops working until the loop ends.
		over = true;
	}
	
	/**
	 * Отрисовка окна.
	 * @param message сообщение
	 */
	public static void drawWait(String message) {
		drawPanelOrange(x, y, width, height);
		drawPanelDark(x + 3, y + 3, width - 6, height - 6);
		
		if(message != null) {
			drawShadowedText(message, textX, textY, Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
		}
		
		// Dots are dotSize + 4 = 7 px apart, and dotRowX centers the 16-dot row, e.g. (180 - 112 +
		// 4) / 2 = 36.
		int dotX = dotRowX, dotY = dotRowY;
		for(int i = 0; i < 16; i++) {
			fillRect(dotX, dotY, dotSize, dotSize, 65280);
			// The current dot gets three halo rings, and its neighbors at distance 1 and 2 fade
			// out; the effect does not wrap at the row ends.
			if(frame == i) {
				fillRect(dotX, dotY, dotSize, dotSize, 0xCAFFCA);
				drawRect(dotX - 1, dotY - 1, dotSize + 1, dotSize + 1, 65280);
				drawRect(dotX - 2, dotY - 2, dotSize + 3, dotSize + 3, 49152);
				drawRect(dotX - 3, dotY - 3, dotSize + 5, dotSize + 5, 40960);
			} else if(frame + 1 == i || frame - 1 == i) {
				fillRect(dotX, dotY, dotSize, dotSize, 0xAAFFAA);
				drawRect(dotX - 1, dotY - 1, dotSize + 1, dotSize + 1, 49152);
				drawRect(dotX - 2, dotY - 2, dotSize + 3, dotSize + 3, 40960);
			} else if(frame + 2 == i || frame - 2 == i) {
				fillRect(dotX, dotY, dotSize, dotSize, 0x8AFF8A);
				drawRect(dotX - 1, dotY - 1, dotSize + 1, dotSize + 1, 40960);
			}
			dotX += dotSize + 4;
		}
		// Wraps 0 to 15, one step per drawn frame.
		frame = (frame + 1) & 0x000F;		
	}

	
	/**
	 * Получение ожидающего экрана для пометки.
	 * @return ожидающий экран (если он активен), иначе <code>null</code>
	 */
	public static WaitScreen current() {
		return visible ? instance : null;
	}
	
	
	/**
	 * Скрытие экрана ожидания.
	 * Не действует для экрана, закрывающего приложение.
	 */
	public static void hide() {
		// Ignored after finish(), so the save wait cannot be dismissed.
		if (!over)  {
			visible = false;	
		}
	}
	
	
	public final void update() {
		if (over) {
			drawWait("Подождите, игра сохраняется");
			long period = System.currentTimeMillis() - startTime;
			// && binds tighter than ||: stop after 10 s once sending is ready, or after 60 s
			// regardless.
			if (period > 10000L && NetworkManager.isSendReady() || period > 60000L) {
				MainCanvas.stopLoop();
			}
		} else if (System.currentTimeMillis() - startTime > 60000L) {
			// длительное выполнение
			MessageScreen.enqueue(new ColoredText(0xFFFFFF, "Не удалось выполн. операцию"));
			// The wait ends 60 s after begin(), and the message queued above informs the user;
			// enqueue also hides this screen.
			visible = false;
		} else {	
			drawWait(msg);			
		}
	}
	
	// процедуры управления
	
	public final void onPointerPressed(int x, int y) {
		handleTouchPress(x, y);
	}
	
	public final void onPointerReleased(int x, int y) {
		handleTouchRelease(x, y);
	}

}
