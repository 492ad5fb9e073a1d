package app.catalog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import core.Drawable;
import core.GameScreen;

import javax.microedition.lcdui.Graphics;

/**
 * Помощь игры: список тем, текст выбранной темы показывается поверх списка.
 */
public final class CraftGuide extends GameScreen implements Drawable {
	
	/** Экземпляр. */
	private static CraftGuide instance = new CraftGuide();
	
	/** Дерево помощи из /help.txt: ключ узла - название темы, значение - ее текст. */
	private static TreeNode help = read("/help.txt");
	
	/** Выбранная тема. */
	private int selected = 0;
	
	
	/**
	 * Открытие помощи поверх текущего экрана.
	 */
	public static void launch() {
		instance.rememberCurrent();
		instance.activate();
	}
	
	
	/**
	 * Чтение помощи: первая строка файла - заголовок, далее по две строки на тему, название и текст.
	 * @param file файл помощи (UTF-8)
	 * @return дерево помощи
	 */
	private static TreeNode read(final String file) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			InputStreamReader reader = new InputStreamReader(new Object().getClass().getResourceAsStream(file), "UTF-8");
			for (int c = reader.read(); c != -1; c = reader.read()) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			reader.close();
		} catch (IOException e) {
		}
		lines.addElement(line.toString());
		
		// A last line with no text after it is dropped by the halving.
		TreeNode[] topics = new TreeNode[(lines.size() - 1) / 2];
		for (int i = 0; i < topics.length; i++) {
			topics[i] = new TreeNode((String) lines.elementAt(2 * i + 1), (String) lines.elementAt(2 * i + 2), null, null);
		}
		return new TreeNode((String) lines.elementAt(0), null, null, topics);
	}
	
	
	/**
	 * Реакция на вверх.
	 */
	public final void onUpKey() {
		if (getState() == 1) return;
		if (selected > 0) {
			selected--;
		}
	}
	
	
	/**
	 * Реакция на вниз.
	 */
	public final void onDownKey() {
		if (getState() == 2) return;
		if (selected < help.children.length - 1) {
			selected++;
		}
	}
	
	
	/**
	 * Реакция на кнопку A.
	 */
	public final void onActionA() {
		// The text opens over this screen; its only item leads back here.
		TextListScreen.show(help.children[selected].value, new String[] { "Назад" }, this);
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
		onActionA();
	}
	
	
	/**
	 * Закрытие текста темы ничего не меняет.
	 * @param n выбранный пункт
	 */
	public final void onChoice(final int n) {
	}
	
	
	public final void update() {
		drawPanelBlue(0, 0, screenWidth, screenHeight);
		drawPanelDark(5, 5, 240 - 10, 284 - 10);
		drawPanelWhite(32, 14, 210 - 32, 40 - 14);
		
		drawShadowedText(help.key, 120, 27 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
		
		int y = 50;
		
		for (int i = 0; i < help.children.length; i++) {
			if (selected == i) {
				fillRect(32, y, 210 - 32, GameScreen.getFontHeight(), 0x6699FF);
				drawShadowedText(help.children[i].key, 40, y, Graphics.TOP | Graphics.LEFT, 0xFF9900);
			} else {
				drawShadowedText(help.children[i].key, 40, y, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
			}
			
			y += (GameScreen.getFontHeight() + 4);
		}
		
		drawFooter("Выбрать", "", "Назад");
	}
	
	
	// процедуры управления
	
	public final void onPointerPressed(int x, int y) {
		handleTouchPress(x, y);
	}
	
	public final void onPointerReleased(int x, int y) {
		handleTouchRelease(x, y);
	}
	
}
