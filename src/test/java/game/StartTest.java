package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    /** The splash loads every asset and hands over to the login menu, whose pointer moves. */
    @Test
    public void startsAtTheLoginMenu() {
        Emulator.start();
        final Object login = Emulator.screen();
        assertEquals(0, Emulator.field(login, "selectedRow"));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.field(login, "selectedRow"));
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.field(login, "selectedRow"));
    }
}
