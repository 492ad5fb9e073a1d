package game;

/** Steps through the game's screens that many tests share. */
public final class Play {
    private Play() {
    }

    static Object login() {
        return Emulator.screen();
    }

    static void waitForLoginState(final int state) {
        Emulator.waitFor("login state " + state, () -> "app.LoginScreen".equals(Emulator.screenName())
                && ((Integer) Emulator.field(login(), "screenState")) == state && Emulator.call("app.catalog.WaitScreen", "current") == null);
    }

    static Object message() {
        return Emulator.call("app.catalog.MessageScreen", "getActive");
    }

    /** Waits for the client's message box and closes it; returns its text. */
    static String dismissMessage() {
        Emulator.waitFor("a message", () -> message() != null);
        final String text = Emulator.text(Emulator.get("app.catalog.MessageScreen", "msg"));
        Emulator.press(Emulator.SOFT_LEFT);
        return text;
    }

    static Object[] characters() {
        return (Object[]) Emulator.get("app.CharacterListScreen", "characters");
    }

    /** Types the form's rows from the top; null leaves a row as it is. */
    static void fill(final String... values) {
        for (int row = 0; row < values.length; row++) {
            if (values[row] != null) {
                Emulator.press(Emulator.FIRE);
                Emulator.type(values[row]);
            }
            Emulator.press(Emulator.DOWN);
        }
    }

    /** From the login menu: the first server, the account's log in, its character list. */
    static void logIn(final String account, final String password) {
        Emulator.press(Emulator.FIRE);
        waitForLoginState(1);
        Emulator.press(Emulator.FIRE);
        waitForLoginState(2);
        fill(account, password);
        Emulator.press(Emulator.SOFT_LEFT);
    }

    /** From the login menu: the connection type screen switches to a socket (CMNET) and keeps it. */
    static void useSocket() {
        Emulator.press(Emulator.DOWN, 3);
        Emulator.press(Emulator.FIRE);
        waitForLoginState(7);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        waitForLoginState(0);
    }

    /** From the start: on a socket (CMNET) when asked, logs in as demo and enters the world. */
    static void enterWorld(final boolean socket) {
        if (socket) {
            useSocket();
            Emulator.press(Emulator.UP, 3);
        }
        logIn("demo", "demo123");
        Emulator.waitForScreen("app.CharacterListScreen");
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.menu.GameScreen");
        waitForTheMap();
    }

    /** Waits for the world screen to take the keys: its map has faded in. */
    static void waitForTheMap() {
        Emulator.waitFor("the map to fade in", () -> "app.menu.GameScreen".equals(Emulator.screenName())
                && !(Boolean) Emulator.get("app.menu.GameScreen", "fadingIn") && !(Boolean) Emulator.get("app.menu.GameScreen", "transitionActive"));
    }

    /** The world screen's own character. */
    static Object player() {
        return Emulator.get("app.menu.GameScreen", "player");
    }

    static int[] cell(final Object actor) {
        return new int[] {(Integer) Emulator.field(actor, "cellX"), (Integer) Emulator.field(actor, "cellY")};
    }

    static void walk(final int key, final int times) {
        Emulator.press(key, times);
        Emulator.sleep(300);
    }

    /** Walks with a key until the player stands on the cell. */
    static void walkTo(final int key, final int x, final int y) {
        for (int i = 0; i < 20 && !java.util.Arrays.equals(new int[] {x, y}, cell(player())); i++) {
            walk(key, 1);
        }
        org.junit.Assert.assertArrayEquals(new int[] {x, y}, cell(player()));
    }

    /** Moves a screen's cursor (the field) to a row with Down and Up, a press at a time. */
    static void moveTo(final Object screen, final String field, final int row) {
        for (int at; (at = (Integer) Emulator.field(screen, field)) != row;) {
            Emulator.press(at < row ? Emulator.DOWN : Emulator.UP);
        }
    }

    /** From the world screen or the main menu: a row of the main menu, then an entry in each submenu that opens. */
    static void menu(final int row, final int... entries) {
        if (!"app.menu.MainMenu".equals(Emulator.screenName())) {
            Emulator.press(Emulator.SOFT_LEFT);
            Emulator.waitForScreen("app.menu.MainMenu");
        }
        moveTo(Emulator.screen(), "selectedIndex", row);
        for (final int entry : entries) {
            final Object before = Emulator.screen();
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("a submenu", () -> Emulator.screen() != before && "app.catalog.ChoiceScreen".equals(Emulator.screenName()));
            moveTo(Emulator.screen(), "selectedIndex", entry);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** Fire on the world screen lists the players near: picks one by name and opens its menu. */
    static void nearby(final String name) {
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.screen2.NearbyPlayersMenu");
        final Object[] nearby = (Object[]) Emulator.get("app.screen2.NearbyPlayersMenu", "nearbyPlayers");
        int index = 0;
        while (!name.equals(String.valueOf(Emulator.field(nearby[index], "name")))) {
            index++;
        }
        Emulator.press(Emulator.DOWN, index);
        Emulator.press(Emulator.FIRE);
    }
}
