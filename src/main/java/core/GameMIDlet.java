/*
 * startApp creates the main canvas, shows it, launches the splash screen and then runs the main
 * loop on the calling thread. When that loop returns, the MIDlet destroys itself. exitApp clears
 * the display and stops the loop, and relies on startApp having set both static fields first.
 */
package core;

import app.SplashScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    public static boolean registrationPending = false;

    private static Display display = null;
    private static MIDlet midlet = null;

    protected void startApp() {
        midlet = this;
        display = Display.getDisplay(this);

        final MainCanvas mainCanvas = new MainCanvas(this, display);
        GameGraphics.beginFrame(mainCanvas.getCanvasGraphics());
        display.setCurrent(mainCanvas);

        SplashScreen.launch();

        mainCanvas.runLoop();
        midlet.notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        exitApp();
    }

    public static void exitApp() {
        display.setCurrent(null);
        MainCanvas.stopLoop();
        midlet.notifyDestroyed();
    }

}
