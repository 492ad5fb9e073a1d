/*
 * Starts the emulator once and checks that the splash loaded its images and that the login cursor
 * follows Down and Up; the exit row then ends the app.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters, because j2 expects the emulator that j1 started.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /** The splash loads every asset and hands over to the login menu, whose pointer moves. */
    @Test
    public void j1_startsAtTheLoginMenu() {
        Emulator.start();
        assertNotNull(Emulator.get("core.GameScreen", "potionIcon"));
        // The checks read index 11 of the backdrops and index 2 of the frames, and each must be
        // loaded.
        assertNotNull(((Object[]) Emulator.get("core.GameScreen", "battleBackdrops"))[11]);
        assertNotNull(((Object[]) Emulator.get("core.ResourceLoader", "frames"))[2]);
        assertTrue(Emulator.displayable() instanceof javax.microedition.lcdui.game.GameCanvas);
        final Object login = Emulator.screen();
        assertEquals(0, Emulator.field(login, "selectedRow"));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.field(login, "selectedRow"));
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.field(login, "selectedRow"));
    }

    @Test
    public void j2_theExitRowEndsTheGame() {
        // Five Down presses move from row 0 to row 5, the exit row.
        Emulator.press(Emulator.DOWN, 5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForTheEnd();
    }
}
