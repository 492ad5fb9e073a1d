/*
 * Walks the in-game main menu: each row's screen, a pointer press outside a menu, the character
 * sheet and a house purchase, the lock password and its checks, locking the character, settings,
 * help and leaving the game. The methods run in name order on one session, so later ones depend on
 * earlier ones: j4 unlocks with the abc123 set in j3, and j7 checks the server's kept record,
 * which joins the settings from j5, the password from j3 and the houses from j2. Screens are read
 * by reflection through Emulator.get and Emulator.field, the server through Peek.kept.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.Peek;

/** The in-game main menu: character sheet and lock, security password, settings, help, leaving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends InWorld {

    /** Types a row of the password form. */
    static void row(final int row, final String text) {
        // Selects the row, opens it for typing with FIRE and types; as used here row 0 is the old
        // password, 1 the new one and 2 its confirmation.
        Play.moveTo(Emulator.screen(), "selected", row);
        Emulator.press(Emulator.FIRE);
        Emulator.type(text);
    }

    static Object sheet(final String field) {
        return Emulator.get("app.screen2.CharacterScreen", field);
    }

    @Test
    public void j1_mainMenu() {
        // The screen class each of the nine main menu rows opens, in row order; several rows open
        // a ChoiceScreen submenu.
        final String[] opens = {"app.catalog.ChoiceScreen", "app.shop.InventoryScreen", "app.screen.PartyScreen", "app.catalog.ChoiceScreen", "app.screen2.BusStopScreen",
                "app.catalog.ChoiceScreen", "app.screen2.TaskScreen", "app.catalog.ChoiceScreen", "app.catalog.ChoiceScreen"};
        // The left soft key opens the main menu from the world.
        Emulator.press(Emulator.SOFT_LEFT);
        for (int row = 0; row < 9; row++) {
            Emulator.waitForScreen("app.menu.MainMenu");
            Play.moveTo(Emulator.screen(), "selectedIndex", row);
            Emulator.press(Emulator.FIRE);
            Emulator.waitForScreen(opens[row]);
            Emulator.press(Emulator.SOFT_RIGHT);
            // Row 4's screen returns to the world instead of the menu, so the left soft key
            // reopens the menu before the next row.
            if (row == 4) {
                // the car screen goes back to the map
                Emulator.waitForScreen("app.menu.GameScreen");
                Emulator.press(Emulator.SOFT_LEFT);
            }
        }
        Emulator.waitForScreen("app.menu.MainMenu");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.GameScreen");
        // Entries (0, 1) and (0, 2) open the nearby players list and the map; each takes two right
        // soft keys to get back to the world.
        Play.menu(0, 1);
        Emulator.waitForScreen("app.screen2.NearbyPlayersMenu");
        Emulator.press(Emulator.SOFT_RIGHT, 2);
        Play.menu(0, 2);
        Emulator.waitForScreen("app.menu.MapScreen");
        Emulator.press(Emulator.SOFT_RIGHT, 2);
        Emulator.waitForScreen("app.menu.GameScreen");
        // Entry (8, 0) ends on the world screen itself.
        Play.menu(8, 0);
        Emulator.waitForScreen("app.menu.GameScreen");
    }

    @Test
    public void j1b_tapAboveAMenusRows() {
        Play.menu(0);
        Emulator.waitForScreen("app.catalog.ChoiceScreen");
        final Object menu = Emulator.screen();
        // Thirty pixels above the menu's top edge lies outside every row.
        final int y = (Integer) Emulator.field(menu, "y") - 30;
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(120, y);
        Emulator.sleep(250);
        // The press selects nothing new: the index stays 0.
        assertEquals(0, Emulator.field(menu, "selectedIndex"));
        // released outside the rows, the menu closes without a choice
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(120, y);
        Emulator.waitForScreen("app.menu.MainMenu");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.GameScreen");
    }

    @Test
    public void j2_characterSheet() {
        // The starting sheet: the name, vacancy -1, 1000 gold and a single house.
        Play.menu(0, 0);
        Emulator.waitForScreen("app.screen2.CharacterScreen");
        assertEquals("Алекс", String.valueOf(sheet("nameText")));
        assertEquals(-1, sheet("vacancyIndex"));
        assertEquals(1000, sheet("gold"));
        assertEquals("[Дом в деревне]", java.util.Arrays.toString((Object[]) sheet("houses")));
        Emulator.press(Emulator.SOFT_RIGHT, 2);
        Emulator.waitForScreen("app.menu.GameScreen");
        // the house agent in the forest sells a house: gold (2,0) and houses (2,14)
        Play.walkTo(Emulator.UP, 3, 1);
        Play.walkTo(Emulator.RIGHT, 8, 1);
        Emulator.press(Emulator.UP);
        // The map id turning to 1 shows the forest has loaded before the walk to the house agent.
        Emulator.waitFor("the forest", () -> (Integer) Emulator.call("core.MapView", "getMapId") == 1);
        Play.waitForTheMap();
        Play.walkTo(Emulator.UP, 8, 69);
        Play.walkTo(Emulator.LEFT, 6, 69);
        Emulator.press(Emulator.LEFT);
        Emulator.waitForScreen("app.menu.PagedListScreen");
        // Two left soft keys go through the agent's dialogue to the purchase.
        Emulator.press(Emulator.SOFT_LEFT, 2);
        assertEquals("Дом в лесу теперь ваш", Play.dismissMessage());
        Play.menu(0, 0);
        Emulator.waitForScreen("app.screen2.CharacterScreen");
        // The house cost 500 of the 1000 gold, and the new house is listed after the first.
        assertEquals(500, sheet("gold"));
        assertEquals("[Дом в деревне, Дом в лесу]", java.util.Arrays.toString((Object[]) sheet("houses")));
        Emulator.press(Emulator.SOFT_RIGHT, 2);
    }

    @Test
    public void j3_securityPassword() {
        Play.menu(0, 4, 0);
        Emulator.waitForScreen("app.screen2.PasswordScreen");
        // With no lock password yet, the old-password row stays empty and the change goes through.
        row(1, "abc123");
        row(2, "abc123");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Пароль блокировки изменён", Play.dismissMessage());
        Emulator.press(Emulator.SOFT_RIGHT, 2);
        Play.menu(0, 4, 0);
        // A wrong old password refuses the change, so abc123 stays in force.
        row(0, "zzz999");
        row(1, "xyz789");
        row(2, "xyz789");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Неверный исходный пароль", Play.dismissMessage());
        Emulator.press(Emulator.SOFT_RIGHT, 2);
        // Entry (0, 4, 1) asks for a reset, which only turns the password into 123456 a week
        // later.
        Play.menu(0, 4, 1);
        Emulator.waitForScreen("app.catalog.TextListScreen");
        Emulator.press(Emulator.FIRE);
        assertEquals("Через неделю пароль блокировки станет 123456", Play.dismissMessage());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.GameScreen");
        // The server still keeps abc123, neither xyz789 nor 123456.
        assertTrue(Peek.kept(server, "Алекс").contains(" abc123 "));
    }

    /** The password form's own checks: too short, letters and digits only, the confirmation. */
    @Test
    public void j3b_passwordFormChecks() {
        Play.menu(0, 4, 0);
        Emulator.waitForScreen("app.screen2.PasswordScreen");
        // a press on a field selects its row: the second one, then the first one near its top
        for (final int[] press : new int[][] {{80, 1}, {30, 0}}) {
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(120, press[0]);
            Emulator.sleep(250);
            assertEquals(press[1], Emulator.field(Emulator.screen(), "selected"));
        }
        // Two-character entries fail the three-character minimum once submitted.
        row(1, "ab");
        row(2, "ab");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Номер аккаунта, код безопасности или нов. пароль не может быть менее 3 символов", Play.dismissMessage());
        // A hyphen fails the letters-and-digits rule as soon as the row is typed, with no left
        // soft key.
        row(2, "ab-12");
        assertEquals("Введены недопустимые символы(только буквы и цифры)", Play.dismissMessage());
        // Valid but differing entries reach the confirmation check.
        row(1, "abc124");
        row(2, "abc125");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Пароль и подтверждение несовместимы", Play.dismissMessage());
        Emulator.press(Emulator.SOFT_RIGHT, 2);
        Emulator.waitForScreen("app.menu.GameScreen");
    }

    @Test
    public void j4_characterLock() {
        Play.menu(0, 0);
        Emulator.waitForScreen("app.screen2.CharacterScreen");
        // The left soft key on the sheet locks the character at once, setting blocked to 1;
        // pressed again it asks for the password to unlock.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Роль заблокирована", Play.dismissMessage());
        assertEquals(1, sheet("blocked"));
        Emulator.press(Emulator.SOFT_LEFT);
        // A wrong password keeps the lock; the abc123 from j3 lifts it.
        Emulator.type("wrong1");
        assertEquals("Неверный пароль", Play.dismissMessage());
        assertEquals(1, sheet("blocked"));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.type("abc123");
        assertEquals("Роль разблокирована", Play.dismissMessage());
        assertEquals(0, sheet("blocked"));
        Emulator.press(Emulator.SOFT_RIGHT, 2);
        Emulator.waitForScreen("app.menu.GameScreen");
    }

    @Test
    public void j5_settings() {
        Play.menu(8, 2);
        Emulator.waitForScreen("app.catalog.SettingsScreen");
        // Toggles rows 0, 6, 7 and 8 by selecting each and pressing FIRE.
        for (final int row : new int[] {0, 6, 7, 8}) {
            Play.moveTo(Emulator.screen(), "selected", row);
            Emulator.press(Emulator.FIRE);
        }
        // The left soft key saves and closes the settings.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen("app.menu.MainMenu");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.GameScreen");
        // The toggles are read back where they act: names hidden, shadows off, the route shown,
        // and a clock image appears.
        assertEquals(false, Emulator.get("core.Avatar", "showNames"));
        assertEquals(false, Emulator.get("core.GameGraphics", "shadowEnabled"));
        assertEquals(true, Emulator.get("app.menu.GameScreen", "showRoute"));
        Emulator.waitFor("the clock", () -> Emulator.get("app.menu.GameScreen", "clockImage") != null);
        // The server's kept record starts with the nine setting bytes as Arrays.toString prints
        // them.
        final String kept = "[0, 1, 1, 1, 1, 1, 0, 1, 1]";
        assertTrue(Peek.kept(server, "Алекс"), Peek.kept(server, "Алекс").startsWith(kept));
        // the right soft key leaves them as they were
        Play.menu(8, 2);
        // FIRE toggles the selected row, but the right soft key throws the change away, so both
        // the saved array and the server record stay as they were.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.MainMenu");
        assertArrayEquals(new byte[] {0, 1, 1, 1, 1, 1, 0, 1, 1}, (byte[]) Emulator.get("app.catalog.SettingsScreen", "savedSettings"));
        assertTrue(Peek.kept(server, "Алекс").startsWith(kept));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void j6_gameHelp() {
        Play.menu(8, 1);
        Emulator.waitForScreen("app.catalog.CraftGuide");
        final Object help = Emulator.get("app.catalog.CraftGuide", "help");
        // The help tree's root has four children.
        assertEquals("Помощь игры", Emulator.field(help, "key"));
        assertEquals(4, ((Object[]) Emulator.field(help, "children")).length);
        // a held key moves one row, however many frames it is down
        Emulator.hold(Emulator.DOWN);
        Emulator.hold(Emulator.DOWN);
        assertEquals(2, Emulator.field(Emulator.screen(), "selected"));
        Emulator.hold(Emulator.UP);
        assertEquals(1, Emulator.field(Emulator.screen(), "selected"));
        // FIRE on the topic shows its text; FIRE again returns to the guide.
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.catalog.TextListScreen");
        final String text = Emulator.text(Emulator.field(Emulator.screen(), "text"));
        assertTrue(text, text.startsWith("Вверх и вниз выбирают пункт"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.catalog.CraftGuide");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.MainMenu");
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void j7_leaveTheGame() {
        // Leaving shows a wait screen while saving, then the server's record ends in false and the
        // MIDlet itself ends within the longer 30 wait.
        Play.menu(8, 4);
        Emulator.waitFor("the saving wait", () -> (Boolean) Emulator.get("app.catalog.WaitScreen", "over"));
        Emulator.waitFor("Алекс to leave the world", () -> Peek.kept(server, "Алекс").endsWith("false"));
        Emulator.waitFor("the game to end", 30, () -> org.microemu.MIDletBridge.getCurrentMIDlet() == null);
        // The final record: the settings from j5, the password from j3, a 0, both houses from j2
        // and false.
        assertEquals("[0, 1, 1, 1, 1, 1, 0, 1, 1] abc123 0 [Дом в деревне, Дом в лесу] false", Peek.kept(server, "Алекс"));
    }
}
