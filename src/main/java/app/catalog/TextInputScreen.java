package app.catalog;

import core.GameScreen;
import core.MainCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Текстовое поле ввода в отдельной форме.
 */
public final class TextInputScreen extends GameScreen implements CommandListener {
	
	/** Команда принятия.*/
	private static final Command okCommand = new Command("OK", Command.OK, 1);
		
	/** Команда выхода.*/
	private static final Command exitCommand = new Command("Выйти", Command.EXIT, 1);	
	
	/** Поле ввода.*/
	private static TextField inputField = new TextField("", "", 15, TextField.ANY);	
	
	/** Экран поля ввода.*/
	private static Form form = new Form("");
	
	/** Предыдущий экран.*/
	private static Displayable returnScreen;
	
	/** Слушатель готовности.*/
	private static CommandListener callback;
	
	/** Результат ввода.*/
	private static String result = null;
	
	// единственный экземпляр настраивает форму
	static {
		// The form and field are static and shared; this single instance attaches the commands and
		// the field once, so every open() reuses the same form.
		new TextInputScreen();
	}
		
	/**
	 * Создание поля ввода.
	 */
	private TextInputScreen() {
		form.addCommand(okCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		
		form.append(inputField);
	}
	
	/**
	 * Открытие текстового поля ввода.
	 * @param label метка поля ввода
	 * @param maxLength макисимальная длина строки
	 * @param ready слушатель готовности строки ввода
	 */
	public static void open(String label, int maxLength, CommandListener ready) {
		// Cleared before the new limit is set, so text from the previous input never carries over
		// or gets cut to the new size.
		inputField.setString(""); 
		inputField.setLabel(label);
		inputField.setMaxSize(maxLength);
		
		// запоминание текущей фоновой формы
		callback = ready;
		// Captured before the form is shown; both OK and Exit return to this screen.
		returnScreen = MainCanvas.getCurrentDisplayable();
		MainCanvas.showDisplayable(form);
		WaitScreen.hide();
	}	
	
	/**
	 * Получение вводимого текста.
	 * @return текст
	 */
	public static String getText() {	
		return inputField.getString();
	}
	
	
	public final void commandAction(Command c, Displayable d) {
		if(c == okCommand) {
			// проверка корректности заполнения
			result = inputField.getString();
			if(result == null || result.length() == 0) {
				MainCanvas.showAlert(new Alert("Ошибка", "Символ не может быть пустым", null, AlertType.ERROR), form);
			} else {
				// OK only returns to the previous screen; the listener runs later, when submit()
				// is called.
				MainCanvas.showDisplayable(returnScreen);
			}
		} else {			
			// Exit drops the listener, so a later submit() does nothing.
			result = null;
			callback = null;
			MainCanvas.showDisplayable(returnScreen);
		}
	}
	
	
	
	/**
	 * Передача введенного в диалоге результата слушателю.
	 */
	public static void submit() {
		// Fires at most once per accepted input, with a null command and screen; the listener
		// reads the text through getText().
		if(result != null && result.length() > 0 && callback != null) {			
			callback.commandAction(null, null);
			result = null;
			callback = null;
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
