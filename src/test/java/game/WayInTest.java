/*
 * Drives the emulated client from the server list through login, creating and deleting a role, and
 * entering the game. It then checks that a second raw connection logging into the same account
 * sends the client back to the login screen, and that logging in again shows the server's current
 * inventory. NAME_ASCENDING runs the tests in name order, j1 to j7, and each starts on the screen
 * and row the previous one left, so none can run alone or be reordered. Client state is read
 * through Emulator and Play by class and field name.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The way in, in the default HTTP mode through the gateway: one step a job, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WayInTest extends AtLogin {

    @Test
    public void j1_serverList() {
        // FIRE must move the login screen to state 1, where the server list is expected to hold
        // exactly two entries.
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(1);
        assertEquals(2, ((String[]) Emulator.field(Play.login(), "serverNames")).length);
        assertEquals("games.example:24060", ((String[]) Emulator.field(Play.login(), "serverAddresses"))[1]);
        // DOWN selects row 1, but SOFT_RIGHT backs out to state 0; reopening the list and
        // confirming must give the address ending in 24050, not row 1's 24060, so the abandoned
        // choice is not kept.
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.field(Play.login(), "selectedRow"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Play.waitForLoginState(0);
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(1);
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(2);
        assertEquals("games.example:24050", Emulator.field(Play.login(), "currentServerAddress"));
    }

    @Test
    public void j2_logIn() {
        // Logging in with nothing entered must raise a message, and a name containing a space is
        // refused, leaving the first input value null.
        Emulator.press(Emulator.SOFT_LEFT);
        Play.dismissMessage();
        Emulator.press(Emulator.FIRE);
        Emulator.type("de mo");
        Play.dismissMessage();
        assertNull(((String[]) Emulator.field(Play.login(), "inputValues"))[0]);
        // The wrong password brings a message and state 2 again; the name is not retyped before
        // the second attempt, so it must still be filled in.
        Emulator.press(Emulator.FIRE);
        Emulator.type("demo");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.type("wrong");
        Emulator.press(Emulator.SOFT_LEFT);
        Play.dismissMessage();
        Play.waitForLoginState(2);
        Emulator.press(Emulator.FIRE);
        Emulator.type("demo123");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen("app.CharacterListScreen");
        // The account has one role in row 0 and an empty row 1, which j3 fills and j4 empties
        // again.
        assertEquals("Алекс", String.valueOf(Play.characters()[0]));
        assertNull(Play.characters()[1]);
    }

    @Test
    public void j3_createRole() {
        // DOWN picks the empty row 1; after one RIGHT on the create screen the role byte stored
        // for that row must be 1.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen("app.RoleCreateScreen");
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.type("Боб");
        Emulator.waitFor("the new role", () -> Play.characters()[1] != null);
        assertEquals("Боб", String.valueOf(Play.characters()[1]));
        assertEquals(1, ((byte[]) Emulator.get("app.CharacterListScreen", "characterRoles"))[1]);
    }

    @Test
    public void j4_deleteRole() {
        // The cursor is still on row 1 from j3; typing one letter short of the confirming word
        // brings a message and keeps the role, and only the full word removes it.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.type("delet");
        Play.dismissMessage();
        assertNotNull(Play.characters()[1]);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.type("delete");
        Emulator.waitFor("the role gone", () -> Play.characters()[1] == null);
    }

    @Test
    public void j5_enterTheGame() {
        // UP returns to row 0, so the game is entered with the remaining role, on map 0 at column
        // 3.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.menu.GameScreen");
        assertEquals(0, Emulator.call("core.MapView", "getMapId"));
        final Object player = Emulator.get("app.menu.GameScreen", "player");
        assertEquals("Алекс", String.valueOf(Emulator.field(Emulator.field(player, "info"), "name")));
        assertEquals(3, Emulator.field(player, "cellX"));
    }

    @Test
    public void j6_kickedWhenTheAccountLogsInElsewhere() throws Exception {
        // The second socket logs into the same account; try-with-resources closes it as soon as
        // its answer arrives, and only then is the client expected on LoginScreen with the kick
        // message that dismissMessage returns.
        try (RawClient other = new RawClient(24050)) {
            other.send(new RawClient.Out(126, 0).utf8("demo").utf8("demo123"));
            other.expect(126, 0);
        }
        Emulator.waitForScreen("app.LoginScreen");
        assertEquals("Ваша роль заключ. друг. игроками вошла", Play.dismissMessage());
    }

    /** An item thrown away from elsewhere: the next entry shows the inventory the server sends, not the old one. */
    @Test
    public void j7_enterAgain() throws Exception {
        // The client is still at the login screen from j6, so this second login kicks nobody; the
        // raw connection goes on into the game and sends its frames before closing.
        try (RawClient other = new RawClient(24050)) {
            other.send(new RawClient.Out(126, 0).utf8("demo").utf8("demo123"));
            other.expect(126, 0);
            other.send(new RawClient.Out(126, 2).b(0));
            other.expect(0, 6);
            other.send(new RawClient.Out(2, 6).b(2));
            other.expect(2, 4);
        }
        // After the client logs in again, its inventory must match what the server now holds: slot
        // 2 empty and 18 free slots.
        Play.waitForLoginState(0);
        Play.logIn("demo", "demo123");
        Emulator.waitForScreen("app.CharacterListScreen");
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.menu.GameScreen");
        assertNull(((Object[]) Emulator.get("app.shop.InventoryScreen", "items"))[2]);
        assertEquals(18, Emulator.call("app.shop.InventoryScreen", "getFreeSlots"));
    }
}
