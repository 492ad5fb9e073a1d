/*
 * Starts at the login screen: j1 switches to a socket connection, logs in by typing each field and
 * enters the world. j2 then stops the server, expects the client back at login with a
 * closed-connection message, starts a new server in the shared field, and checks that the login
 * form still holds what j1 typed.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.GameServer;

/** The way in on a plain socket ("CMNET"), and the stand-in closing the connection. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocketModeTest extends AtLogin {

    @Test
    public void j1_socketModeLogInRememberedAndEnter() {
        Play.useSocket();
        // 0 is the connection type useSocket leaves.
        assertEquals(0, Emulator.get("app.io.NetworkManager", "connectionType"));
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(1);
        // Down before Fire picks the second server row, where Play.logIn takes the first one.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(2);
        Emulator.press(Emulator.FIRE);
        Emulator.type("demo");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.type("demo123");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen("app.CharacterListScreen");
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.menu.GameScreen");
    }

    @Test
    public void j2_closedByTheServer() throws Exception {
        server.stop();
        Emulator.waitForScreen("app.LoginScreen");
        assertEquals("Сетевое соединение было закрыто", Play.dismissMessage());
        // The new server replaces the stopped one in the shared field, so later code reaches the
        // running instance.
        server = new GameServer().start();
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(1);
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(2);
        assertEquals("demo", ((String[]) Emulator.field(Play.login(), "inputValues"))[0]);
        assertEquals("demo123", ((String[]) Emulator.field(Play.login(), "inputValues"))[1]);
    }
}
