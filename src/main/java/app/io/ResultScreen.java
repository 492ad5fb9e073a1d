package app.io;

/**
 * Payment of the recharge amount chosen in mode 0 of app.screens.InputForm, built from that
 * amount's label and value. Stand-in: it does nothing yet.
 */
public final class ResultScreen {

    public ResultScreen(final String label, final String value) {
    }
}
