/*
 * Walks the emulated client's character around the world after InWorld's setup, and checks what
 * the client shows and, through Peek, what the server records. The tests run in name order, and
 * each continues from the map, cell and screen the previous one left, so the walk counts depend on
 * earlier positions. Helpers fetch map entries by id through reflection, poll until a condition
 * holds, or tap and pause where no screen change is expected. A second raw connection opened in j5
 * stays in the shared field until close(), so later tests still see that player.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.Peek;

/** The world screen on a socket: walking, exits, what is on the map, dialogs, messages, maps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends InWorld {
    /**
     * Opened in j5 and left connected, so the second character is still in the game for j6;
     * close() ends it after all tests.
     */
    private static RawClient other;

    @AfterClass
    public static void close() throws Exception {
        // other stays null if j5 never reached the assignment.
        if (other != null) {
            other.close();
        }
    }

    static void waitForServerAt(final int map, final int x, final int y) {
        // Polls the server's record under its world lock until map, column and row all match in
        // order, which proves the walk reached the server and not only the client's screen.
        Emulator.waitFor("the stand-in to see the walk", () -> java.util.Arrays.equals(new int[] {map, x, y}, Peek.position(server, "Алекс")));
    }

    static Object getNpc(final int id) {
        final Object npcs = Emulator.get("core.MapView", "avatars");
        try {
            // getMethod needs a public get(int) on the collection's runtime class; any reflective
            // failure is rethrown as AssertionError, so the test fails without declaring checked
            // exceptions. The tests treat a null result as not on the map.
            final java.lang.reflect.Method get = npcs.getClass().getMethod("get", int.class);
            return get.invoke(npcs, id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object object(final int id) {
        final Object objects = Emulator.get("core.MapView", "objects");
        try {
            // Same reflective lookup as getNpc, on the map's objects.
            return objects.getClass().getMethod("get", int.class).invoke(objects, id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void j1_walkAndBlockedCells() {
        // One RIGHT lands on (4,3); four LEFT presses then move only three columns, to (1,3), so
        // one step is refused, and the server must agree on both stops.
        Play.walk(Emulator.RIGHT, 1);
        assertArrayEquals(new int[] {4, 3}, Play.cell(Play.player()));
        waitForServerAt(0, 4, 3);
        Play.walk(Emulator.LEFT, 4);
        assertArrayEquals(new int[] {1, 3}, Play.cell(Play.player()));
        waitForServerAt(0, 1, 3);
    }

    @Test
    public void j2_exitsByRegionAndByTheServer() {
        // From (1,3), two UP and seven RIGHT reach (8,1) and the next UP crosses into map 1,
        // arriving at (8,70).
        Play.walk(Emulator.UP, 2);
        Play.walk(Emulator.RIGHT, 7);
        Play.walk(Emulator.UP, 1);
        Emulator.waitFor("the forest", () -> (Integer) Emulator.call("core.MapView", "getMapId") == 1);
        // The map id can change before the new map is ready, so the cell is read only after
        // waitForTheMap.
        Play.waitForTheMap();
        assertArrayEquals(new int[] {8, 70}, Play.cell(Play.player()));
        waitForServerAt(1, 8, 70);
        // One DOWN leads back to the village at (8,1); the arrival message counts down on the
        // world screen itself, which stays the current screen.
        Play.walk(Emulator.DOWN, 1);
        Emulator.waitFor("the village", () -> (Integer) Emulator.call("core.MapView", "getMapId") == 0);
        Play.waitForTheMap();
        assertArrayEquals(new int[] {8, 1}, Play.cell(Play.player()));
        assertTrue((Integer) Emulator.get("app.menu.GameScreen", "messageTimer") > 0);
        assertEquals("app.menu.GameScreen", Emulator.screenName());
    }

    @Test
    public void j3_otherPlayersAndObjectsOnTheMap() {
        // Objects 1 and 3 are on the village map and 5 is not; j5 expects object 3 to be gone
        // after its dialog.
        assertNotNull(object(1));
        assertNotNull(object(3));
        assertNull(object(5));
        // The wanderer is fetched anew on every poll because it leaves and comes back; its first
        // column and flag byte are saved so the later waits notice any change, and its arrival and
        // departure get the longer limit of 30.
        Emulator.waitFor("the wanderer", 30, () -> getNpc(1002) != null);
        final Object wanderer = getNpc(1002);
        final int x = Play.cell(wanderer)[0];
        final int flag = ((byte[]) Emulator.field(wanderer, "flags"))[0];
        Emulator.waitFor("the wanderer to walk", () -> Play.cell(getNpc(1002))[0] != x);
        Emulator.waitFor("the wanderer's car", () -> ((byte[]) Emulator.field(getNpc(1002), "flags"))[0] != flag);
        Emulator.waitFor("the wanderer to leave", 30, () -> getNpc(1002) == null);
        Emulator.waitFor("the wanderer to come back", 30, () -> getNpc(1002) != null);
    }

    @Test
    public void j4_dialogsAttachedPushedAndAList() {
        // From (8,1), this walk must open a list dialog; two SOFT_LEFT presses are sent before the
        // header tap, which must leave the list open.
        Play.walk(Emulator.DOWN, 2);
        Play.walk(Emulator.LEFT, 3);
        Emulator.waitForScreen("app.menu.PagedListScreen");
        Emulator.press(Emulator.SOFT_LEFT, 2);
        // a tap on the header, above the list's rows, chooses nothing
        tapHeader("app.menu.PagedListScreen");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen("app.menu.PagedSelectScreen");
        Emulator.press(Emulator.SOFT_LEFT);
        tapHeader("app.menu.PagedSelectScreen");
        // Choosing the second row gives a message and returns to the world.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("Вы уже в деревне", Play.dismissMessage());
        assertEquals("app.menu.GameScreen", Emulator.screenName());
        Play.walk(Emulator.DOWN, 2);
        Play.walk(Emulator.LEFT, 3);
        Play.walk(Emulator.DOWN, 3);
        // The player must stand at (3,8) before stepping LEFT into object 2; the answer chosen
        // with two FIRE presses empties that object's one-child array.
        assertArrayEquals(new int[] {3, 8}, Play.cell(Play.player()));
        Play.walk(Emulator.LEFT, 1);
        Emulator.waitForScreen("app.menu.PagedListScreen");
        assertEquals(1, ((Object[]) Emulator.field(object(2), "children")).length);
        Emulator.press(Emulator.FIRE, 2);
        assertEquals("Питомцы вылечены", Play.dismissMessage());
        assertEquals(0, ((Object[]) Emulator.field(object(2), "children")).length);
    }

    static void tapHeader(final String screen) {
        // Taps column 120, six below the screen's panelY; for example, panelY 200 gives (120,
        // 206). A fixed pause follows because a tap that does nothing leaves nothing to wait for,
        // and the unchanged screen name shows the tap was ignored.
        Emulator.tap(120, (Integer) Emulator.get(screen, "panelY") + 6);
        Emulator.sleep(300);
        assertEquals(screen, Emulator.screenName());
    }

    @Test
    public void j5_queuedMessagesAndPopups() throws Exception {
        // Two SOFT_LEFT presses in this dialog queue two messages, dismissed in order, after which
        // none is left; object 3 disappears, and the client and the server, read under the world
        // lock, must both hold 1100 gold.
        Play.walk(Emulator.RIGHT, 4);
        Play.walk(Emulator.DOWN, 2);
        Emulator.waitForScreen("app.menu.PagedListScreen");
        Emulator.press(Emulator.SOFT_LEFT, 2);
        assertEquals("Вы взяли 100 золотых", Play.dismissMessage());
        assertEquals("Сундук опустел", Play.dismissMessage());
        assertNull(Play.message());
        assertNull(object(3));
        assertEquals(1100, Emulator.get("app.screen2.CharacterScreen", "gold"));
        assertEquals(1100, Peek.gold(server, "Алекс"));
        // another player comes into the game: the wanderer greets it on the world and association chats
        other = new RawClient(24040);
        // The connection on 24040 is closed once it is answered; the one on 24050 is kept in
        // other, because its character must still be online for j6.
        other.send(new RawClient.Out(126, 5).b(0).utf8("vera").utf8("vera123").utf8("key"));
        other.expect(126, 2);
        other.close();
        other = new RawClient(24050);
        other.send(new RawClient.Out(126, 0).utf8("vera").utf8("vera123"));
        other.expect(126, 0);
        other.send(new RawClient.Out(126, 1).utf16("Вера").b(2));
        other.expect(126, 0);
        other.send(new RawClient.Out(126, 2).b(0));
        other.expect(0, 6);
        // Both titles must appear, one plain and one with the association suffix; popups() is
        // rebuilt on each poll.
        Emulator.waitFor("the popups", () -> popups().contains("Странник") && popups().contains("Странник<Ассоциация>"));
    }

    static java.util.List<String> popups() {
        // Copies the world screen's popup titles into strings; String.valueOf turns a null entry
        // into "null" instead of failing.
        final java.util.List<String> names = new java.util.ArrayList<String>();
        for (final Object target : (Object[]) Emulator.get("app.menu.GameScreen", "popupTitles")) {
            names.add(String.valueOf(target));
        }
        return names;
    }

    @Test
    public void j6_nearbyPlayers() {
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.screen2.NearbyPlayersMenu");
        final java.util.List<String> names = new java.util.ArrayList<String>();
        final Object[] nearby = (Object[]) Emulator.get("app.screen2.NearbyPlayersMenu", "nearbyPlayers");
        // Only the first playerCount entries of nearbyPlayers are read, since the array can be
        // longer; the collected names become the failure message if the second character is
        // missing.
        for (int i = 0; i < (Integer) Emulator.get("app.screen2.NearbyPlayersMenu", "playerCount"); i++) {
            names.add(String.valueOf(Emulator.field(nearby[i], "name")));
        }
        assertTrue(names.toString(), names.contains("Вера"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.GameScreen");
    }

    @Test
    public void j7_overviewMap() {
        // This walk must bring the player into the forest again; SOFT_RIGHT is pressed a second
        // time only when the first press did not already open MapScreen.
        Play.walk(Emulator.UP, 8);
        Play.walk(Emulator.RIGHT, 1);
        Play.walk(Emulator.UP, 1);
        Emulator.waitFor("the forest", () -> (Integer) Emulator.call("core.MapView", "getMapId") == 1);
        Play.waitForTheMap();
        Emulator.press(Emulator.SOFT_RIGHT);
        if (!"app.menu.MapScreen".equals(Emulator.screenName())) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        Emulator.waitForScreen("app.menu.MapScreen");
        // One RIGHT moves cameraX from 0 to 8; SOFT_LEFT loads the image (loadState 1), the next
        // SOFT_RIGHT drops back to loadState 0 on the same screen, and only another SOFT_RIGHT
        // returns to the world.
        assertEquals(0, Emulator.get("app.menu.MapScreen", "cameraX"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(8, Emulator.get("app.menu.MapScreen", "cameraX"));
        Emulator.press(Emulator.SOFT_LEFT);
        assertNotNull(Emulator.get("app.menu.MapScreen", "mapImage"));
        assertEquals(1, Emulator.get("app.menu.MapScreen", "loadState"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, Emulator.get("app.menu.MapScreen", "loadState"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.GameScreen");
    }

    @Test
    public void j8_longTextEndsOnceItsLastLinesAreShown() {
        // the board in the forest, east of the exit, has eight lines and no choices
        Play.walkTo(Emulator.RIGHT, 10, 70);
        // From the forest arrival cell, walkTo goes right to (10,70), and one more RIGHT reaches
        // the board, whose eight lines set the page length.
        Emulator.press(Emulator.RIGHT);
        Emulator.waitForScreen("app.menu.PagedListScreen");
        assertEquals(8, Emulator.field(Emulator.screen(), "pageLength"));
        // DOWN then FIRE scrolls to offset 3 instead of closing, and the next FIRE ends the text;
        // the same DOWN and FIRE on the select screen keep offset 3.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("app.menu.PagedListScreen", Emulator.screenName());
        assertEquals(3, Emulator.field(Emulator.screen(), "scrollOffset"));
        Emulator.press(Emulator.FIRE);
        // read to the end, the board shows its lines again as a list without choices
        Emulator.waitForScreen("app.menu.PagedSelectScreen");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("app.menu.PagedSelectScreen", Emulator.screenName());
        assertEquals(3, Emulator.field(Emulator.screen(), "scrollOffset"));
        // After UP twice and DOWN once, a first tap at (120,160) must leave the select screen open
        // at offset 3, and only a second tap there returns to the world; the fixed pause is used
        // because the first tap changes nothing to wait for.
        Emulator.press(Emulator.UP, 2);
        Emulator.press(Emulator.DOWN);
        Emulator.tap(120, 160);
        Emulator.sleep(300);
        assertEquals("app.menu.PagedSelectScreen", Emulator.screenName());
        assertEquals(3, Emulator.field(Emulator.screen(), "scrollOffset"));
        Emulator.tap(120, 160);
        Emulator.waitForScreen("app.menu.GameScreen");
    }
}
