/*
 * Runs a GameServer whose version property differs from the client's, starts the emulated game,
 * and checks the update prompt shown at login. Cancelling the prompt returns to the login state,
 * and accepting it ends the MIDlet and hands the update address to the platform, where Emulator's
 * message listener records it.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.GameServer;

/** A stand-in serving another version than the client's answers the version check with an update. */
public class ForcedUpdateTest {
    private static GameServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Set before both the server and the game start, so it is already in place when they run.
        System.setProperty("stub.version", "115");
        server = new GameServer().start();
        Emulator.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void cancelReturnsAndDownloadHandsTheAddressToThePlatform() {
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.catalog.TextListScreen");
        // The right soft key cancels, and the second attempt shows the prompt again.
        Emulator.press(Emulator.SOFT_RIGHT);
        Play.waitForLoginState(0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.catalog.TextListScreen");
        // Accepting the prompt ends the game, so the address check waits for the MIDlet to go.
        Emulator.press(Emulator.FIRE);
        Emulator.waitForTheEnd();
        assertEquals("http://games.example/update.jad", Emulator.platformRequests.get(0));
    }
}
