package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs core.GameMIDlet in MicroEmulator's headless mode inside the test JVM, loaded by the
 * emulator's MIDlet class loader as the program itself is, and drives it through the device's keys
 * and the text input form. The game's own state is read by reflection on that loader's classes.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emulator() {
    }

    /** The addresses the game handed to the platform (MIDlet.platformRequest). */
    public static final java.util.List<String> platformRequests = new java.util.concurrent.CopyOnWriteArrayList<String>();

    /** Starts the game with an empty record store and waits for the login menu. */
    public static void start() {
        org.microemu.app.ui.Message.addListener((level, title, text, throwable) -> {
            final String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                platformRequests.add(text.substring(prefix.length()));
            }
        });
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--quiet", "--resizableDevice", "240", "320", "--rms", "memory", "--appclasspath", "target/classes", "core.GameMIDlet"});
            }
        });
        thread.setDaemon(true);
        thread.start();
        waitForScreen("app.LoginScreen");
    }

    public static void waitForTheEnd() {
        waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() == null);
    }

    public static ClassLoader loader() {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** The game's current screen (core.MainCanvas.getCurrentScreen()). */
    public static Object screen() {
        return get("core.MainCanvas", "currentScreen");
    }

    public static String screenName() {
        final Object screen = screen();
        return screen == null ? null : screen.getClass().getName();
    }

    public static void waitForScreen(final String className) {
        waitFor(className, new Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != null && className.equals(screenName());
            }
        });
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Polls for up to 15 s. */
    public static void waitFor(final String what, final Check check) {
        waitFor(what, 15, check);
    }

    public static void waitFor(final String what, final int seconds, final Check check) {
        final long end = System.currentTimeMillis() + seconds * 1000L;
        Throwable last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Throwable t) {
                last = t;
            }
            sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + " (screen " + safeScreenName() + ")", last);
    }

    private static String safeScreenName() {
        try {
            return screenName();
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * A key press and its release as the device sends them. The game canvas latches a press until
     * the game reads the keys, so the game sees it once, on its next frame.
     */
    public static void press(final int keyCode) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        sleep(250);
    }

    /** A key held down for several frames, as a user holds it, then released. */
    public static void hold(final int keyCode) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(400);
        display.keyReleased(keyCode);
        sleep(250);
    }

    /** A tap on the screen: the pointer pressed and released at (x, y), as the device sends them. */
    public static void tap(final int x, final int y) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        sleep(250);
    }

    public static void press(final int keyCode, final int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    public static Displayable displayable() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Types into the game's text input form and confirms it with its OK command. */
    public static void type(final String text) {
        waitFor("the text input form", new Check() {
            public boolean ok() {
                return displayable() instanceof Form;
            }
        });
        final Form form = (Form) displayable();
        ((TextField) form.get(0)).setString(text);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) get("app.catalog.TextInputScreen", "okCommand"), form);
        sleep(300);
    }

    public static Class<?> gameClass(final String className) {
        try {
            return Class.forName(className, true, loader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of one of the game's classes. */
    public static Object get(final String className, final String field) {
        return get(gameClass(className), null, field);
    }

    /** A field of one of the game's objects. */
    public static Object field(final Object object, final String field) {
        return get(object.getClass(), object, field);
    }

    private static Object get(Class<?> type, final Object object, final String name) {
        for (; type != null; type = type.getSuperclass()) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The text of a core.TextLayout, without its emoticons. */
    public static String text(final Object layout) {
        final StringBuilder text = new StringBuilder();
        for (Object line = field(layout, "firstLine"); line != null; line = field(line, "next")) {
            if (field(line, "content") instanceof char[]) {
                text.append((char[]) field(line, "content"));
            }
        }
        return text.toString();
    }

    /** Calls a static method without arguments of one of the game's classes. */
    public static Object call(final String className, final String method) {
        try {
            final Method m = gameClass(className).getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
