/*
 * Plays a splash animation and, once it finishes, loads the game in the background. launch loads
 * two images and activates the screen, and each update then draws one frame. For steps 0 to 4,
 * update reveals a wider left part of the logo and lets drawFrame draw a ring piece. drawFrame
 * cycles through five ring frames and moves to the next step after the fifth, so the reveal takes
 * 25 updates. Afterwards the full logo is drawn, the first such update starts a thread that runs
 * run(), and tick drives a looping seven-piece loading indicator.
 */
package app;

import core.GameScreen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SplashScreen extends GameScreen implements Runnable {

    /**
     * Both images are loaded in launch. If loading fails, the exception is only printed and the
     * screen is still activated.
     */
    private Image logoImage;
    private Image ringImage;
    /**
     * Index 0 to 4 of the ring piece drawFrame draws next; it wraps to 0 after 4.
     */
    private int frame;
    /**
     * Reveal stage. Values 0 to 4 are the logo reveal, and any larger value shows the full logo
     * and the loading indicator.
     */
    private int step;
    /**
     * Starts at -1 to mark that the loader thread has not started. After the first start it stays
     * at 0 or above.
     */
    private int tick;

    public static void launch() {
        SplashScreen screen = new SplashScreen();
        try {
            screen.logoImage = Image.createImage("/logo.png");
            screen.ringImage = Image.createImage("/ring.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        screen.activate();
    }

    public SplashScreen() {
        frame = 0;
        step = 0;
        tick = -1;
    }

    /**
     * Restarts the reveal from the first stage. tick is left alone, so the loader thread is not
     * started a second time.
     */
    public final void onActionC() {
        frame = 0;
        step = 0;
    }

    public final void update() {
        fillRect(0, 0, screenWidth, screenHeight, 0x000000);

        // The ring's x moves right by about 28 to 29 pixels per stage, from 63 to 177, while the
        // logo width drawn at x 43 grows through 40, 57, 97 and 114 pixels.
        if (step == 0) {
            drawFrame(63, 138);
            return;
        }
        if (step == 1) {
            drawImageRegion(logoImage, 0, 0, 40, 34, Sprite.TRANS_NONE, 43, 120, Graphics.TOP | Graphics.LEFT);
            drawFrame(91, 138);
            return;
        }
        if (step == 2) {
            drawImageRegion(logoImage, 0, 0, 57, 34, Sprite.TRANS_NONE, 43, 120, Graphics.TOP | Graphics.LEFT);
            drawFrame(120, 138);
            return;
        }
        if (step == 3) {
            drawImageRegion(logoImage, 0, 0, 97, 34, Sprite.TRANS_NONE, 43, 120, Graphics.TOP | Graphics.LEFT);
            drawFrame(148, 138);
            return;
        }
        if (step == 4) {
            drawImageRegion(logoImage, 0, 0, 114, 34, Sprite.TRANS_NONE, 43, 120, Graphics.TOP | Graphics.LEFT);
            drawFrame(177, 138);
            return;
        }

        drawImage(logoImage, 43, 120, Graphics.TOP | Graphics.LEFT);

        // Starting the thread here, and not in launch, means asset loading begins only after the
        // reveal has played out.
        if (tick == -1) {
            new Thread(this).start();
            tick = 0;
        }

        int srcH = 28;
        int anchor = Graphics.VCENTER | Graphics.HCENTER;

        // Loading indicator: the widest ring frame moves to the right each step and wraps around
        if (tick <= 2) {
            drawImageRegion(ringImage, 8, 0, 12, srcH, Sprite.TRANS_NONE, 78, 206, anchor);
            drawImageRegion(ringImage, 20, 0, 16, srcH, Sprite.TRANS_NONE, 96, 206, anchor);
            drawImageRegion(ringImage, 8, 0, 12, srcH, Sprite.TRANS_NONE, 114, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 128, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 140, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 152, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 164, 206, anchor);
        } else if (tick <= 4) {
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 76, 206, anchor);
            drawImageRegion(ringImage, 8, 0, 12, srcH, Sprite.TRANS_NONE, 90, 206, anchor);
            drawImageRegion(ringImage, 20, 0, 16, srcH, Sprite.TRANS_NONE, 108, 206, anchor);
            drawImageRegion(ringImage, 8, 0, 12, srcH, Sprite.TRANS_NONE, 126, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 140, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 152, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 164, 206, anchor);
        } else if (tick <= 6) {
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 76, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 88, 206, anchor);
            drawImageRegion(ringImage, 8, 0, 12, srcH, Sprite.TRANS_NONE, 102, 206, anchor);
            drawImageRegion(ringImage, 20, 0, 16, srcH, Sprite.TRANS_NONE, 120, 206, anchor);
            drawImageRegion(ringImage, 8, 0, 12, srcH, Sprite.TRANS_NONE, 138, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 152, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 164, 206, anchor);
        } else if (tick <= 8) {
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 76, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 88, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 100, 206, anchor);
            drawImageRegion(ringImage, 8, 0, 12, srcH, Sprite.TRANS_NONE, 114, 206, anchor);
            drawImageRegion(ringImage, 20, 0, 16, srcH, Sprite.TRANS_NONE, 132, 206, anchor);
            drawImageRegion(ringImage, 8, 0, 12, srcH, Sprite.TRANS_NONE, 150, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 164, 206, anchor);
        } else if (tick <= 10) {
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 76, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 88, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 100, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 112, 206, anchor);
            drawImageRegion(ringImage, 8, 0, 12, srcH, Sprite.TRANS_NONE, 126, 206, anchor);
            drawImageRegion(ringImage, 20, 0, 16, srcH, Sprite.TRANS_NONE, 144, 206, anchor);
            drawImageRegion(ringImage, 8, 0, 12, srcH, Sprite.TRANS_NONE, 162, 206, anchor);
        } else if (tick <= 12) {
            drawImageRegion(ringImage, 8, 0, 12, srcH, Sprite.TRANS_NONE, 78, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 92, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 104, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 116, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 128, 206, anchor);
            drawImageRegion(ringImage, 8, 0, 12, srcH, Sprite.TRANS_NONE, 142, 206, anchor);
            drawImageRegion(ringImage, 20, 0, 16, srcH, Sprite.TRANS_NONE, 160, 206, anchor);
        } else if (tick <= 14) {
            drawImageRegion(ringImage, 20, 0, 16, srcH, Sprite.TRANS_NONE, 80, 206, anchor);
            drawImageRegion(ringImage, 8, 0, 12, srcH, Sprite.TRANS_NONE, 98, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 112, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 124, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 136, 206, anchor);
            drawImageRegion(ringImage, 0, 0, 8, srcH, Sprite.TRANS_NONE, 148, 206, anchor);
            drawImageRegion(ringImage, 8, 0, 12, srcH, Sprite.TRANS_NONE, 162, 206, anchor);
        }

        // Counting wraps from 14 back to 1, not 0. For example, 14 becomes 15 and is reset to 1,
        // so after the first pass the first layout shows for ticks 1 and 2 only, as long as each
        // other layout.
        tick++;
        if (tick > 14) {
            tick = 1;
        }
    }

    /**
     * Runs on the thread started from update. Assets are loaded before LoginScreen.initConnectType
     * is called.
     */
    public final void run() {
        GameScreen.loadAssets();
        LoginScreen.initConnectType();
    }

    /**
     * The five frames are adjacent strips of ringImage: x 0, 8, 20, 36 and 56 with widths 8, 12,
     * 16, 20 and 28, all 28 pixels high and drawn centred on (x, y).
     */
    private void drawFrame(final int x, final int y) {
        if (frame == 0) {
            drawImageRegion(ringImage, 0, 0, 8, 28, Sprite.TRANS_NONE, x, y, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            if (frame == 1) {
                drawImageRegion(ringImage, 8, 0, 12, 28, Sprite.TRANS_NONE, x, y, Graphics.VCENTER | Graphics.HCENTER);
            } else if (frame == 2) {
                drawImageRegion(ringImage, 20, 0, 16, 28, Sprite.TRANS_NONE, x, y, Graphics.VCENTER | Graphics.HCENTER);
            } else if (frame == 3) {
                drawImageRegion(ringImage, 36, 0, 20, 28, Sprite.TRANS_NONE, x, y, Graphics.VCENTER | Graphics.HCENTER);
            } else if (frame == 4) {
                drawImageRegion(ringImage, 56, 0, 28, 28, Sprite.TRANS_NONE, x, y, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // The counter advances after every draw. After frame 4 it resets and step advances, so
        // each stage lasts exactly five updates.
        frame++;
        if (frame > 4) {
            frame = 0;
            step++;
        }
    }

    public final void onPointerPressed(final int x, final int y) {
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(final int x, final int y) {
        handleTouchRelease(x, y);
    }
}
