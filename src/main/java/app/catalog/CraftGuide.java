package app.catalog;

import core.Drawable;
import core.GameScreen;

/**
 * Помощь игры: список тем, текст выбранной темы показывается поверх списка.
 */
public final class CraftGuide extends GameScreen implements Drawable {
	
	/** Экземпляр. */
	private static CraftGuide instance = new CraftGuide();
	
	/** Дерево помощи: ключ узла - название темы, значение - ее текст. */
	private static TreeNode help = new TreeNode("Помощь игры", null, null, new TreeNode[] {
		new TreeNode("Управление", "Вверх и вниз выбирают пункт. Левая софт-клавиша и центральная кнопка подтверждают выбор, правая софт-клавиша возвращает назад.", null, null),
		new TreeNode("Роли", "На одном аккаунте можно создать до трех ролей. Чтобы удалить роль, выберите ее в списке ролей и введите слово delete.", null, null),
		new TreeNode("Чат и друзья", "Чат открывается из главного меню. Там же список друзей: друга можно добавить по имени роли и написать ему личное сообщение.", null, null),
		new TreeNode("Настройки", "В настройках можно включить или выключить показ имен, чата, времени и другие параметры. Изменения сохраняются кнопкой OK.", null, null)
	});
	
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
	 * Реакция на вверх.
	 */
	public final void onUpKey() {
		if (selected > 0) {
			selected--;
		}
	}
	
	
	/**
	 * Реакция на вниз.
	 */
	public final void onDownKey() {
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
	public final void setOffset(final int n) {
	}
	
	
	public final void update() {
		drawPanelBlue(0, 0, screenWidth, screenHeight);
		drawPanelDark(5, 5, 240 - 10, 284 - 10);
		drawPanelWhite(32, 14, 210 - 32, 40 - 14);
		
		drawShadowedText(help.key, 120, 27 - getFontHalfHeight(), 17, 0xFFFF00);
		
		int y = 50;
		
		for (int i = 0; i < help.children.length; i++) {
			if (selected == i) {
				fillRect(32, y, 210 - 32, GameScreen.getFontHeight(), 0x6699FF);
				drawShadowedText(help.children[i].key, 40, y, 20, 0xFF9900);
			} else {
				drawShadowedText(help.children[i].key, 40, y, 20, 0xFFFFFF);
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
