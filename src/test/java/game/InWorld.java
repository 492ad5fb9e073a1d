package game;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stub.GameServer;

/** A test class that plays in the world: the stand-in starts, then the game, which enters the world on a socket. */
public abstract class InWorld {
    protected static GameServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new GameServer().start();
        Emulator.start();
        Play.enterWorld(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }
}
