package game;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stub.GameServer;

/** A test class that starts at the login menu: the stand-in starts, then the game. */
public abstract class AtLogin {
    protected static GameServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new GameServer().start();
        Emulator.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }
}
