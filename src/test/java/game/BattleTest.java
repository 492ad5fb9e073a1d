/*
 * Drives the emulated client through battles against the server started by the shared setup.
 * NAME_ASCENDING makes each test continue from where the one before left off, and it puts j09_
 * before j09a_ and j09b_. The static helpers read the battle screen's fields through Emulator.
 * round() polls one round and collects what it showed into seen for the assertions.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.Peek;

/**
 * Battles: the robber's fight with every turn choice and a win, a duel with the wanderer left by
 * fleeing, and the chief's fight lost pet by pet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends InWorld {
    /**
     * Serves as the key for reading the screen's static fields and as the name compared with
     * Emulator.screenName().
     */
    private static final String BATTLE = "app.battle.BattleScreen";
    /** Effects ("slot:effect"), damage and heal numbers ("slot:damage/heal") and texts the last round showed. */
    private static final java.util.Set<String> seen = new java.util.LinkedHashSet<String>();

    static Object[] units() {
        return (Object[]) Emulator.get(BATTLE, "units");
    }

    static int state() {
        return (Integer) Emulator.get(BATTLE, "menuState");
    }

    /**
     * The cast to Integer fits only int fields, so byte arrays and names are read through
     * Emulator.field directly.
     */
    static int field(final Object object, final String name) {
        return (Integer) Emulator.field(object, name);
    }

    /** HP and MP of the pet fighting for the player, as the client knows them. */
    static int[] party() {
        final Object party = Emulator.get(BATTLE, "activePet");
        return new int[] {field(party, "hp"), field(party, "mp")};
    }

    static Object[] roster() {
        return (Object[]) Emulator.get("app.screen.PartyScreen", "slots");
    }

    /**
     * Reads the quantity field of the item object in that cell of InventoryScreen's items.
     */
    static int count(final int cell) {
        return field(((Object[]) Emulator.get("app.shop.InventoryScreen", "items"))[cell], "quantity");
    }

    /** Walks into the object below and takes the first choice of its dialog. */
    static void fight() {
        Play.walk(Emulator.DOWN, 1);
        Emulator.waitForScreen("app.menu.PagedListScreen");
        Emulator.press(Emulator.FIRE, 2);
        // Waiting for the battle screen here means every read after fight() finds a live battle.
        Emulator.waitForScreen(BATTLE);
    }

    /** An entry of the turn menu, the cursor at the top. */
    static void choose(final int entry) {
        // The tests use entries 0 to 5 for attack, skill, item, pet swap, guard and flee, matching
        // the six menuLabels j01 asserts.
        Emulator.press(Emulator.DOWN, entry);
        Emulator.press(Emulator.FIRE);
    }

    /** The pet list: a roster place. */
    static void pet(final int index) {
        // The three presses up bring the cursor back to the top from where the tests leave it, so
        // index counts from the first roster place.
        Emulator.press(Emulator.UP, 3);
        Emulator.press(Emulator.DOWN, index);
        Emulator.press(Emulator.FIRE);
    }

    /** Watches the round the last choice asked for until a menu opens again or the battle ends. */
    static void round() {
        // seen is cleared first, so assertions see only this round and not earlier ones.
        seen.clear();
        Emulator.waitFor("the round", 30, () -> {
            final Object[] units = units();
            for (int i = 0; i < units.length; i++) {
                // A unit in state 3 is logged with its damage and heal: "3:20/0" means slot 3 took
                // 20 and healed 0. A unit in state 4 is logged as "slot:effect".
                if (units[i] != null && field(units[i], "state") == 3) {
                    seen.add(i + ":" + Emulator.field(units[i], "damage") + "/" + Emulator.field(units[i], "heal"));
                } else if (units[i] != null && field(units[i], "state") == 4) {
                    seen.add(i + ":effect");
                }
            }
            // Title lines are stored as char arrays and become Strings so seen.contains can match
            // the shown texts.
            for (final Object line : (Object[]) Emulator.get(BATTLE, "titleLines")) {
                if (line != null) {
                    seen.add(new String((char[]) line));
                }
            }
            // Polling stops once the battle screen is gone or menuState is no longer 0. Both j08's
            // loop and the flee tests rely on the first case.
            return !BATTLE.equals(Emulator.screenName()) || state() != 0;
        });
    }

    @Test
    public void j01_battleStartsFromADialog() {
        Play.walkTo(Emulator.DOWN, 3, 9);
        Play.walkTo(Emulator.RIGHT, 8, 9);
        Play.walkTo(Emulator.DOWN, 8, 10);
        fight();
        final Object[] units = units();
        assertEquals(1, field(units[0], "facing"));
        // The first half is placed 40 pixels from the 240-wide right edge.
        assertEquals(240 - 40, Emulator.get(BATTLE, "firstHalfX"));
        for (int i = 3; i < 6; i++) {
            assertEquals(0, field(units[i], "facing"));
        }
        // 34 is the full bar width that j02 later halves to 17.
        assertEquals(34, field(units[0], "redBarWidth"));
        assertSame(roster()[0], Emulator.get(BATTLE, "activePet"));
        assertEquals(1, state());
        assertEquals(6, ((String[]) Emulator.get(BATTLE, "menuLabels")).length);
        // the rat (slot 3, x 40, base at y 105) shows its red HP bar too
        Emulator.waitFor("the opponent's HP bar", 10, () -> redBar(23, 95, 34, 15));
    }

    @Test
    public void j02_attack() {
        choose(0);
        assertEquals(5, state());
        Emulator.press(Emulator.FIRE);
        round();
        assertTrue(seen.toString(), seen.contains("3:20/0") && seen.contains("0:8/0") && seen.contains("Атакованный"));
        assertEquals(17, field(units()[3], "redBarWidth"));
        // The client's HP and MP for the pet must equal the server's for roster place 0 after each
        // round.
        assertArrayEquals(Peek.petHealth(server, "Алекс", 0), party());
        assertEquals(96, party()[0]);
        assertEquals(1, state());
    }

    @Test
    public void j03_skillOnlyWithEnoughMp() {
        choose(1);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // After the second skill is chosen the menu remains in state 2. The first skill is then
        // taken, and DOWN moves the target before the final FIRE.
        assertEquals(2, state());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        round();
        assertTrue(seen.toString(), seen.contains("4:effect") && seen.contains("4:31/0") && seen.contains("Огненный шар"));
        assertEquals(1, ((byte[]) Emulator.field(units()[4], "statusIcons"))[0]);
        // MP fell to 50, and the server's values must still match.
        assertArrayEquals(new int[] {72, 50}, party());
        assertArrayEquals(Peek.petHealth(server, "Алекс", 0), party());
    }

    @Test
    public void j04_item() {
        choose(2);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, state());
        Emulator.press(Emulator.FIRE);
        round();
        assertTrue(seen.toString(), seen.contains("0:0/48") && seen.contains("Исп. элементы"));
        // The potion stack in cell 0 went down to 2. j08's reward later brings it back to 3.
        assertEquals(2, count(0));
        assertEquals(96, party()[0]);
    }

    @Test
    public void j05_swapPet() {
        choose(3);
        pet(0);
        // Choosing the pet already fighting is refused with this message, and the swap then takes
        // place 1.
        assertEquals("Pets have been in battle", Play.dismissMessage());
        pet(1);
        round();
        assertTrue(seen.toString(), seen.contains("Replaced pets"));
        assertEquals(1, field(units()[0], "rosterIndex"));
        assertSame(roster()[1], Emulator.get(BATTLE, "activePet"));
        assertEquals(122, party()[0]);
    }

    @Test
    public void j06_guard() {
        choose(4);
        round();
        // Guarding leaves slot 0 with only 3 damage and the status icon value 2.
        assertTrue(seen.toString(), seen.contains("Алекс: защита") && seen.contains("0:3/0"));
        assertEquals(2, ((byte[]) Emulator.field(units()[0], "statusIcons"))[0]);
        assertArrayEquals(Peek.petHealth(server, "Алекс", 1), party());
    }

    @Test
    public void j07_capture() {
        choose(2);
        Emulator.press(Emulator.RIGHT, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        round();
        assertTrue(seen.toString(), seen.contains("Исп. захват карты") && seen.contains("4:effect") && seen.contains("Пойман питомец Волк"));
        // The caught wolf leaves slot 4 empty and joins the roster at place 3, while the capture
        // card stack in cell 2 drops to 1.
        assertNull(units()[4]);
        assertEquals("Волк", String.valueOf(Emulator.field(roster()[3], "name")));
        assertEquals(9, Peek.petHealth(server, "Алекс", 3)[0]);
        assertEquals(1, count(2));
        assertEquals(-1, ((byte[]) Emulator.field(units()[0], "statusIcons"))[0]);
    }

    @Test
    public void j08_winWithAReward() {
        // The loop attacks until the battle screen closes. The sleep spaces out the turns, and
        // seen ends up holding the last round, which has the victory text.
        while (BATTLE.equals(Emulator.screenName())) {
            choose(0);
            Emulator.press(Emulator.FIRE);
            round();
            Emulator.sleep(100);
        }
        assertTrue(seen.toString(), seen.contains("Победа! +50 золотых"));
        Play.waitForTheMap();
        // The +50 gold reward is checked on both the client and the server.
        assertEquals(1050, Emulator.get("app.screen2.CharacterScreen", "gold"));
        assertEquals(1050, Peek.gold(server, "Алекс"));
        assertEquals(3, count(0));
    }

    @Test
    public void j09_duelLeftByFleeing() {
        // Waits until NPC 1002 is visible and the server tick falls between 5 and 12 in its
        // 20-tick cycle, before the wanderer moves away.
        Emulator.waitFor("the wanderer at home", 30, () -> WorldTest.getNpc(1002) != null && Peek.ticks(server) % 20 > 5 && Peek.ticks(server) % 20 < 12);
        Play.nearby("Странник");
        // In the nearby dialog the fourth entry starts the duel. choose(5) then flees from it.
        choose(3);
        Emulator.waitForScreen(BATTLE);
        assertEquals("Странник", String.valueOf(Emulator.field(units()[3], "title")));
        choose(5);
        round();
        assertTrue(seen.toString(), seen.contains("Убежал"));
        Play.waitForTheMap();
    }

    /** The duel left the nearby players' list without its cancel: a reload with one fewer lists no one from before. */
    @Test
    public void j09b_nearbyPlayersAfterTheDuel() {
        final String nearby = "app.screen2.NearbyPlayersMenu";
        Emulator.waitFor("the wanderer in the forest", 30, () -> WorldTest.getNpc(1002) == null);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(nearby);
        // playerCount must equal the number of names listed, so nothing from before the duel
        // remains after the reload.
        assertEquals(Emulator.get(nearby, "playerCount"), SocialTest.names(Emulator.get(nearby, "nearbyPlayers")).size());
        Emulator.press(Emulator.SOFT_RIGHT);
        Play.waitForTheMap();
    }

    @Test
    public void j09a_tapsOnTheRightSide() {
        Play.walk(Emulator.DOWN, 1);
        Emulator.waitForScreen("app.menu.PagedListScreen");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(BATTLE);
        // In this battle the player stands in slot 3, not 0.
        assertEquals(3, Emulator.get(BATTLE, "playerSlot"));
        // opponents in slots 0-2 at x 40 from y 105, the pet alone in slot 3 at x 200, y 157
        choose(0);
        assertEquals(5, state());
        // The tap at y 189 lands on the third opponent, two places below the first at y 105, and
        // moves the target cursor to 2.
        Emulator.tap(40, 189);
        assertEquals(2, Emulator.get(BATTLE, "cursor"));
        Emulator.press(Emulator.SOFT_RIGHT);
        // Five presses up return the turn menu's cursor to the top before choose(2).
        Emulator.press(Emulator.UP, 5);
        choose(2);
        // the potion, in the bag's first cell
        for (int i = 0; i < 20 && (Integer) Emulator.get("app.shop.InventoryScreen", "selected") > 0; i++) {
            Emulator.press(Emulator.LEFT);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(6, state());
        // Taps the player's pet at x 200 as the item's target.
        Emulator.tap(200, 137);
        round();
        assertTrue(seen.toString(), seen.contains("Исп. элементы"));
        choose(5);
        round();
        Play.waitForTheMap();
    }

    /** Whether the frame shows a red line at least 10 pixels long in the area. */
    static boolean redBar(final int x, final int y, final int w, final int h) {
        // Reads pixels from the displayable's offscreen buffer, so the check sees the last drawn
        // frame.
        final javax.microedition.lcdui.Image frame = (javax.microedition.lcdui.Image) Emulator.field(Emulator.displayable(), "offscreenBuffer");
        final int[] rgb = new int[w * h];
        frame.getRGB(rgb, 0, w, x, y, w, h);
        for (int row = 0; row < h; row++) {
            int n = 0;
            for (int i = 0; i < w; i++) {
                // Alpha is masked off, and any non-red pixel resets the run. Ten pure red pixels
                // in a row within one row make a hit.
                n = (rgb[row * w + i] & 0xFFFFFF) == 0xFF0000 ? n + 1 : 0;
                if (n >= 10) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void j10_beatenPetsAndALostBattle() {
        Play.walkTo(Emulator.RIGHT, 10, 10);
        fight();
        // Five presses up reset the turn-menu cursor before the attack.
        Emulator.press(Emulator.UP, 5);
        choose(0);
        Emulator.press(Emulator.FIRE);
        round();
        assertTrue(seen.toString(), seen.contains("Потерпел поражение"));
        // Losing the pet leaves the menu in state 4, and SOFT_RIGHT does not close it, so a new
        // pet must be chosen.
        assertEquals(4, state());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(4, state());
        pet(1);
        round();
        pet(0);
        // The beaten pet in place 0 is refused. The places still able to fight are 2 and 3.
        assertEquals("Pets can no longer fight", Play.dismissMessage());
        pet(2);
        round();
        pet(3);
        round();
        assertTrue(seen.toString(), seen.contains("Поражение"));
        Play.waitForTheMap();
        // After the lost battle the player ends up at cell 3, 3.
        assertArrayEquals(new int[] {3, 3}, Play.cell(Play.player()));
    }
}
