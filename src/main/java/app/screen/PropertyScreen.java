/*
 * Read-only sheet of one character's values, drawn as seven labelled bars. setCharacter stores the
 * character and activates the screen over the current one. C returns to the parent and clears the
 * reference, and touch events go only to the base handlers.
 */
package app.screen;

import core.GameScreen;
import core.Hero;

import javax.microedition.lcdui.Graphics;

public final class PropertyScreen extends GameScreen {

    private static Hero character;
    private static PropertyScreen instance = new PropertyScreen();

    public static void setCharacter(Hero hero) {
        character = hero;
        instance.rememberCurrent();
        instance.activate();
    }

    public final void onActionC() {
        restoreParent();
        character = null;
    }

    public final void update() {
        drawPanelBlue(0, 0, screenWidth, screenHeight);
        drawPanelDark(7, 7, 226, 272);
        // Bars start at y = 13 and step by 38; each label is centred on bar top + 15 by
        // subtracting half the font height, and each number is drawn at bar top + 8.
        drawBar(11, 13, 178);
        drawShadowedText("\u042D\u0432\u043E\u043B\u044E\u0446\u0438\u044F", 17, 28 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFFFF00);
        // Numbers use different digit strips: goldDigits for rank and attack, statDigits for mana
        // and speed, and digitStrip for defense.
        drawNumberAligned(64, 21, goldDigits, character.getRank(), Graphics.TOP | Graphics.LEFT);
        drawBar(11, 51, 178);
        drawShadowedText("Property", 17, 66 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFFFF00);
        // property and symbol are text fields, so they are drawn as labels instead of digit
        // images.
        drawLabel(character.property, 64, 66 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT);
        drawBar(11, 89, 178);
        drawShadowedText("\u0421\u0438\u043C\u0432\u043E\u043B", 17, 104 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFFFF00);
        drawLabel(character.symbol, 64, 104 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT);
        drawBar(11, 127, 178);
        drawShadowedText("\u0420\u0430\u043D\u0433", 17, 142 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFFFF00);
        drawNumberAligned(64, 135, goldDigits, character.getAttack(), Graphics.TOP | Graphics.LEFT);
        drawBar(11, 165, 178);
        drawShadowedText("\u0417\u0430\u043A\u0440\u044B\u0442\u044C", 17, 180 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFFFF00);
        drawNumberAligned(64, 173, statDigits, character.getMana(), Graphics.TOP | Graphics.LEFT);
        drawBar(11, 203, 178);
        drawShadowedText("\u041E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u0435", 17, 218 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFFFF00);
        drawNumberAligned(64, 211, digitStrip, character.getDefense(), Graphics.TOP | Graphics.LEFT);
        drawBar(11, 241, 178);
        drawShadowedText("\u041E\u043F\u044B\u0442", 17, 256 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFFFF00);
        drawNumberAligned(64, 249, statDigits, character.getSpeed(), Graphics.TOP | Graphics.LEFT);
        // Only the third footer label is filled.
        drawFooter("", "", "\u041E\u0442\u043C\u0435\u043D\u0430");
    }

    public final void onPointerPressed(int x, int y) {
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        handleTouchRelease(x, y);
    }
}
