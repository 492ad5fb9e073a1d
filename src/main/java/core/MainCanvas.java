/*
 * Runs the game on a full-screen canvas with one loop pass per frame. Each pass polls network
 * input, picks the screen that gets input, turns key states into GameScreen action codes, updates
 * the screens, draws popups, flushes the frame and pads it to at least 60 ms. Input goes by
 * priority to an active message screen, then the main menu, then the wait screen, then the current
 * screen. Footer actions fire on the first frame with no key held after state becomes 5, 6 or 7.
 * Statics hold the display, the MIDlet, the current screen and a four-frame blink phase.
 */
package core;

import app.catalog.TextInputScreen;
import app.io.NetworkManager;
import app.ui.ContactsScreen;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends GameCanvas {

	private static int frameTime;
	private static GameScreen currentScreen;
	private static GameScreen activeScreen;
	private static boolean running;
	private static Display display;
	private static MIDlet midlet;
	/**
	 * Cycles through 0 to 3, one step per frame. isBlinkOn is true for 0 and 1.
	 */
	private static int blinkPhase;

	static {
		MainCanvas.frameTime = 0;
		MainCanvas.currentScreen = null;
		MainCanvas.activeScreen = null;
		MainCanvas.running = true;
		MainCanvas.display = null;
		MainCanvas.blinkPhase = 0;
	}

	public MainCanvas(final MIDlet midlet, final Display display) {
		super(true);
		this.setFullScreenMode(true);
		MainCanvas.display = display;
		MainCanvas.midlet = midlet;
	}

	/**
	 * These two key codes queue the left and right footer actions. runLoop dispatches them on
	 * release.
	 */
	public final void keyPressed(final int keyCode) {
		if (keyCode == -6) {
			GameScreen.setState(5);
		} else if (keyCode == -7) {
			GameScreen.setState(7);
		}
	}

	public final void runLoop() {
		try {
			while (MainCanvas.running) {
				NetworkManager.processReceived();
				final long startTime = System.currentTimeMillis();
				MainCanvas.activeScreen = app.catalog.MessageScreen.getActive();
				if (MainCanvas.activeScreen == null) {
					MainCanvas.activeScreen = app.screen2.MainMenuScreen.getInstance();
				}
				if (MainCanvas.activeScreen == null) {
					MainCanvas.activeScreen = app.catalog.WaitScreen.current();
				}
				if (MainCanvas.activeScreen == null) {
					MainCanvas.activeScreen = MainCanvas.currentScreen;
				}
				// Keys are read only while this canvas is the displayed Displayable.
				int keyStates = 0;
				if (MainCanvas.display.getCurrent() instanceof MainCanvas) {
					keyStates = this.getKeyStates();
				}
				// Only the first held key in this order counts each frame. Direction hooks run on
				// every frame the key is held.
				if ((keyStates & LEFT_PRESSED) != 0x0) {
					MainCanvas.activeScreen.onLeftKey();
					GameScreen.setState(3);
				} else if ((keyStates & RIGHT_PRESSED) != 0x0) {
					MainCanvas.activeScreen.onRightKey();
					GameScreen.setState(4);
				} else if ((keyStates & UP_PRESSED) != 0x0) {
					MainCanvas.activeScreen.onUpKey();
					GameScreen.setState(1);
				} else if ((keyStates & DOWN_PRESSED) != 0x0) {
					MainCanvas.activeScreen.onDownKey();
					GameScreen.setState(2);
				} else if ((keyStates & GAME_A_PRESSED) != 0x0 || (keyStates & GAME_C_PRESSED) != 0x0) {
					GameScreen.setState(5);
				} else if ((keyStates & GAME_B_PRESSED) != 0x0 || (keyStates & GAME_D_PRESSED) != 0x0) {
					GameScreen.setState(7);
				} else if ((keyStates & FIRE_PRESSED) != 0x0) {
					GameScreen.setState(6);
				} else {
					// Reached on a frame with no key held. A pending action code is dispatched
					// once, then state returns to 0.
					if (GameScreen.getState() == 5) {
						MainCanvas.activeScreen.onActionA();
					} else if (GameScreen.getState() == 7) {
						MainCanvas.activeScreen.onActionC();
					} else if (GameScreen.getState() == 6) {
						MainCanvas.activeScreen.onActionB();
					}
					GameScreen.setState(0);
					Effects.flushSteps();
				}
				MapView.updateActors();
				// currentScreen must be set before the loop starts. Otherwise this call throws and
				// the loop ends through the fatal error path.
				MainCanvas.currentScreen.update();
				if (app.catalog.MessageScreen.getActive() != null) {
					app.catalog.MessageScreen.getActive().update();
				}
				if (app.screen2.MainMenuScreen.getInstance() != null) {
					app.screen2.MainMenuScreen.getInstance().update();
				}
				if (app.catalog.WaitScreen.current() != null) {
					app.catalog.WaitScreen.current().update();
				}
				app.menu.GameScreen.drawPopups(0, 240, 240, 80);
				this.flushGraphics();
				MainCanvas.frameTime = (int)(System.currentTimeMillis() - startTime);
				// Keep each frame at least 60 ms long
				if (MainCanvas.frameTime < 60) {
					try {
						Thread.sleep(60 - MainCanvas.frameTime);
					} catch (Exception ex) {}
				}
				if (++MainCanvas.blinkPhase >= 4) {
					MainCanvas.blinkPhase = 0;
				}
				TextInputScreen.submit();
				ContactsScreen.commitPending();
				NetworkManager.flushPacket();
			}
		} catch (Exception ex2) {
			ex2.printStackTrace();
			showFatalError(ex2.toString());
			MainCanvas.running = false;
			NetworkManager.disconnect();
		}
	}

	public static void stopLoop() {
		MainCanvas.running = false;
		NetworkManager.disconnect();
	}

	public static int getBlinkPhase() {
		return MainCanvas.blinkPhase;
	}

	public static boolean isBlinkOn() {
		return MainCanvas.blinkPhase < 2;
	}

	/**
	 * The wait screen is hidden on every call, even when the screen is already current.
	 */
	public static void setCurrentScreen(final GameScreen screen) {
		if (MainCanvas.currentScreen != screen) {
			MainCanvas.currentScreen = screen;
		}
		app.catalog.WaitScreen.hide();
	}

	public static GameScreen getCurrentScreen() {
		return MainCanvas.currentScreen;
	}

	public static void showDisplayable(final Displayable displayable) {
		MainCanvas.display.setCurrent(displayable);
	}

	public static void showAlert(final Alert alert, final Displayable nextDisplayable) {
		MainCanvas.display.setCurrent(alert, nextDisplayable);
	}

	/**
	 * Shows the message for 6 s over the current displayable, blocks the calling thread for the
	 * same time, then calls GameMIDlet.exitApp.
	 */
	public static void showFatalError(final String message) {
		final Alert alert = new Alert("", message, null, AlertType.INFO);
		alert.setTimeout(6000);
		showAlert(alert, MainCanvas.display.getCurrent());
		try {
			Thread.sleep(6000L);
		} catch (Exception e) {}
		GameMIDlet.exitApp();
	}

	public static Displayable getCurrentDisplayable() {
		return MainCanvas.display.getCurrent();
	}

	public final Graphics getCanvasGraphics() {
		return this.getGraphics();
	}

	public static int getFrameTime() {
		return MainCanvas.frameTime;
	}

	public static void openUrl(final String url) {
		try {
			MainCanvas.midlet.platformRequest(url);
		} catch (ConnectionNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Touches go to the screen runLoop last chose for input. They are ignored before the first
	 * frame sets one.
	 */
	protected final void pointerPressed(final int x, final int y) {
		if (MainCanvas.activeScreen == null) {
			return;
		}
		MainCanvas.activeScreen.onPointerPressed(x, y);
	}

	protected final void pointerReleased(final int x, final int y) {
		if (MainCanvas.activeScreen == null) {
			return;
		}
		MainCanvas.activeScreen.onPointerReleased(x, y);
	}
}
