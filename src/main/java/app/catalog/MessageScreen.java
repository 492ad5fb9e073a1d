package app.catalog;

import core.ColoredText;
import core.GameScreen;
import core.MainCanvas;
import core.TextLayout;

/**
 * Отображение сообщений в удобном для чтения формате.
 */
public final class MessageScreen extends GameScreen {
	
	/** Размер очереди сообщений.*/
	private static final int size = 16;
	
	/** Максимальное количество отображаемых за раз строк.*/
	private static final int visibleLines = (((screenHeight / 16) * 13) - 20) / (GameScreen.getFontHeight() + 2);
	
	/** Ширина окна сообщений.*/
	private static int width = (screenWidth / 16) * 13;
	
	/** Высота окна сообщений.*/
	private static int height;
	
	/** Координаты окна сообщения.*/
	private static int x, y;
	
	/** Экземпляр.*/
	private static MessageScreen instance = new MessageScreen();
	
	/** Координаты текста сообщения.*/
	private static int textY, textX;
	
	/** Очередь сообщений.*/
	private static ColoredText[] queue = new ColoredText[size];
	
	/** Отображаемое сообщение.*/
	private static TextLayout msg = null;
	
	/** Начало очереди.*/
	private static int queueHead = 0;
	
	/** Количество сообщений в очереди.*/
	private static int queueCount = 0;
	
	/** Смещение строк текста.*/
	private static int lineOffset;
	
	/** Время начала отображения.*/
	private static long shownAt;
	
	/**
	 * Добавление сообщения в очередь.
	 * Возможно переполнение - будет потеряна та часть, которая ранее.
	 * @param cmsg сообщение
	 */
	public static void enqueue(ColoredText cmsg) {
		// Every new message restarts the 6 s auto-advance timer of the one on screen.
		shownAt = System.currentTimeMillis();
		if(msg != null) {
			// Ring buffer of 16. When it is full, index equals queueHead, so the oldest entry is
			// overwritten and the head moves on while the count stays 16.
			int index = (queueHead + queueCount) % queue.length;
			queue[index] = cmsg;
			if(queueCount == queue.length) {
				queueHead = (queueHead + 1) % queue.length;
			} else {
				queueCount++;
			}
		} else {
			// Nothing is on screen, so the message is shown at once instead of queued.
			display(cmsg);
		}
		WaitScreen.hide();
	}
	
	
	/**
	 * Показать соощение.
	 * @param cmsg сообщение
	 */
	private static void display(ColoredText cmsg) {
		if (cmsg == null) {
			msg = null;
		} else {
			// форматирование
			cmsg.setColor(0x000000);
			// The caller's message object is recolored black above; lines wrap at width - 10 px.
			msg = new TextLayout(cmsg, width - 10);
			
			if (msg.getLineCount() > 0) {				
				
				x = (screenWidth - width) / 2;			
				textX = x + (width - msg.getMaxLineWidth()) / 2; 
				
				// Short messages get a box for 3 lines with the text centered. Messages longer
				// than visibleLines get a capped box, and the rest is scrolled with Down.
				// Otherwise the box fits the text. Each case adds 20 px of padding.
				if (msg.getLineCount() < 4) {
					height = (GameScreen.getFontHeight() + 2) * 3 + 20;	
					y = (screenHeight - height) / 2;
					textY = y + (height - msg.getLineCount() * (GameScreen.getFontHeight() + 2)) / 2; 
				} else if (msg.getLineCount() > visibleLines) {
					height = visibleLines * (GameScreen.getFontHeight() + 2) + 20;					
					y = (screenHeight - height) / 2;
					textY = y + (height - visibleLines * (GameScreen.getFontHeight() + 2)) / 2;
				} else {
					height = msg.getLineCount() * (GameScreen.getFontHeight() + 2) + 20;
					y = (screenHeight - height) / 2;
					textY = y + (height - msg.getLineCount() * (GameScreen.getFontHeight() + 2)) / 2;
				} 
				lineOffset = 0;							
			} else {
				// A message with no lines still gets a 40 px box.
				height = 40;
				x = (screenWidth - width) / 2;
				y = (screenHeight - height) / 2;
			}
		}
	}
	
	/**
	 * Реакция на влево.
	 */
	public final void onLeftKey() {
		// Left, Right and Up go to the screen under the message, which keeps control while it
		// shows.
		MainCanvas.getCurrentScreen().onLeftKey();
	}
	
	/**
	 * Реакция на вправо.
	 */
	public final void onRightKey() {
		MainCanvas.getCurrentScreen().onRightKey();
	}
	
	/**
	 * Реакция на вверх.
	 */
	public final void onUpKey() {
		MainCanvas.getCurrentScreen().onUpKey();
	}
	
	/**
	 * Реакция на вниз.
	 */
	public final void onDownKey() {
		// Down scrolls the message first and passes to the screen underneath only once the last
		// line is visible.
		if(lineOffset + visibleLines < msg.getLineCount()) {
			if (getState() == 2) {
				return;
			}
			lineOffset++;
		} else {
			MainCanvas.getCurrentScreen().onDownKey();
		}
	}
	
	/**
	 * Реакция на A.
	 */
	public final void onActionA() {
		// Shows the next queued message, or closes; after closing, getActive() returns null.
		if(queueCount > 0) {
			display(queue[queueHead]);
			queue[queueHead] = null;
			queueHead = (queueHead + 1) % queue.length;
			queueCount--;
		} else {
			msg = null;
		}
		shownAt = System.currentTimeMillis();
	}
	
	/**
	 * Реакция на C.
	 */
	public final void onActionC() {
		onActionA();
	}
	
	/**
	 * Реакция на B.
	 */
	public final void onActionB() {
		onActionA();
	}
	
	public final void update() {		
		drawPanelBlue(x, y, width, height);
		drawPanelGray(x + 3, y + 3, width - 6, height - 6);
		
		if(msg != null) {			
			msg.drawWrapped(textX, textY, lineOffset, (y + height));
			
			if(lineOffset + visibleLines < msg.getLineCount()) {
				drawDownArrow(screenWidth / 2, y + height - 8);
			}
		}
		// Unanswered messages advance on their own after 6 s.
		if(System.currentTimeMillis() - shownAt > 6000L) {
			onActionA();
		}
	}
	
	/**
	 * Получение активного обрабочика событий.
	 * @return экземпляр, если отображается сообщение, иначе <code>null</code>
	 */
	public static MessageScreen getActive() {
		if(msg == null) {
			return null;
		} else {
			return instance;
		}
	}		
	
	// процедуры управления	
	public final void onPointerPressed(int x, int y) {
		return;
	}
	
	public final void onPointerReleased(int x, int y) {
		// Any release acts as key 5; presses are ignored.
		GameScreen.setState(5);
	}
	
}
