package game;

import org.junit.BeforeClass;

/** A test class that plays in the world: the game enters it on a socket. */
public abstract class InWorld extends AtLogin {

    @BeforeClass
    public static void enterWorld() {
        Play.enterWorld(true);
    }
}
