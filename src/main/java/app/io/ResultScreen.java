package app.io;

import core.MainCanvas;

/**
 * Payment of the recharge amount chosen in mode 0 of app.screens.InputForm: the phone is asked to
 * send the text message value to the number label (the user confirms it there).
 */
public final class ResultScreen {

    public ResultScreen(final String label, final String value) {
        MainCanvas.openUrl("sms:" + label + "?body=" + value);
    }
}
