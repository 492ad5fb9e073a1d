/*
 * Exercises the pet roster and each pet's menus, storage at the keeper and viewing another
 * player's pets, checking the roster's slots by reflection and the server's carried and stored
 * lists through Peek.pets. The methods run in name order, j1 to j4 and then k1 to k3, on one
 * session; each ends on the world screen, and after j3 the player stands above the keeper. So the
 * pets one test moves are the next one's start: the k tests fill storage, then the carried list,
 * then hit the rule that a pet must be carried. Most helpers press keys relative to the cursor, so
 * they assume the place the caller left it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.Peek;

/** Pets: the roster and its actions, a pet's details, storage at the keeper, another player's pets. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetsTest extends InWorld {

    static Object[] roster() {
        // The roster's four places; a free one is null.
        return (Object[]) Emulator.get("app.screen.PartyScreen", "slots");
    }

    static String names(final Object[] heroes) {
        // Free places print as null, so the whole roster compares as one string such as "[Лис,
        // Волк, Бобр, null]".
        final String[] names = new String[heroes.length];
        for (int i = 0; i < heroes.length; i++) {
            names[i] = heroes[i] == null ? null : String.valueOf(Emulator.field(heroes[i], "name"));
        }
        return Arrays.toString(names);
    }

    static void waitForPets(final String names, final boolean stored) {
        // Compares with the server's carried list (stored false) or its storage (stored true),
        // waiting because the server learns of each change later.
        Emulator.waitFor("the stand-in's pets " + names, () -> names.equals(Arrays.toString(Peek.pets(server, "Алекс", stored))));
    }

    /** Main menu → pets. */
    static void openRoster() {
        Play.menu(2);
        Emulator.waitForScreen("app.screen.PartyScreen");
    }

    /** The entry of the choice list on screen. */
    static void choose(final int entry) {
        Emulator.waitForScreen("app.catalog.ChoiceScreen");
        // Presses DOWN entry times, so it relies on the list opening on its first entry.
        Emulator.press(Emulator.DOWN, entry);
        Emulator.press(Emulator.FIRE);
    }

    /** In the roster: releases the pet in a place, after the confirmation. */
    static void release(final int slot) {
        // DOWN is pressed slot times from where the cursor is, so slot is an absolute place only
        // from the first row; pet menu entry 2 releases, and the confirmation's second choice
        // agrees.
        Emulator.press(Emulator.DOWN, slot);
        Emulator.press(Emulator.SOFT_LEFT);
        choose(2);
        Emulator.waitForScreen("app.catalog.TextListScreen");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
    }

    /** Talks to the keeper (standing above it) and opens storage: tab 0 carried pets, 1 stored. */
    static void openStorage(final int tab) {
        // A step down into the keeper opens its dialogue instead of moving, so the player stays
        // above it and can talk again on the next call.
        Play.walk(Emulator.DOWN, 1);
        Emulator.waitForScreen("app.menu.PagedListScreen");
        Emulator.press(Emulator.FIRE, 2);
        choose(tab);
        Emulator.waitForScreen("app.screen.StorageScreen");
    }

    /** Moves the carried pets' cursor (the roster's) to a place. */
    static void carried(final int slot) {
        // Three UP presses reach the first of the four places from anywhere, so slot counts from
        // the top.
        Emulator.press(Emulator.UP, 3);
        Emulator.press(Emulator.DOWN, slot);
    }

    /** Closes screens (the roster goes back to the main menu) until the world screen. */
    static void closeToTheWorld() {
        // At most three right soft keys, stopping once the world is shown.
        for (int i = 0; i < 3 && !"app.menu.GameScreen".equals(Emulator.screenName()); i++) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        Emulator.waitForScreen("app.menu.GameScreen");
    }

    @Test
    public void j1_rosterReorderRenameLockRelease() {
        openRoster();
        assertEquals("[Лис, Волк, Бобр, null]", names(roster()));
        Emulator.press(Emulator.DOWN);
        // Entry 0 picks the pet up; UP and the left soft key drop it one place higher, swapping
        // the wolf and the fox.
        Emulator.press(Emulator.SOFT_LEFT);
        choose(0);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("[Волк, Лис, Бобр, null]", names(roster()));
        waitForPets("[Волк, Лис, Бобр, null]", false);
        Emulator.press(Emulator.SOFT_LEFT);
        // Entry 3 locks the pet; the server marks a locked pet with an asterisk.
        choose(3);
        assertEquals("Питомец заблокирован", Play.dismissMessage());
        assertEquals(1, Emulator.field(roster()[0], "lockState"));
        waitForPets("[Волк*, Лис, Бобр, null]", false);
        Emulator.press(Emulator.SOFT_LEFT);
        choose(3);
        // Unlocking asks for a password, and demo123 is accepted.
        Emulator.type("demo123");
        assertEquals("Питомец разблокирован", Play.dismissMessage());
        assertEquals(0, Emulator.field(roster()[0], "lockState"));
        // a rename right after an unlock is a name, not another password
        Emulator.press(Emulator.SOFT_LEFT);
        choose(1);
        Emulator.type("Серый");
        assertEquals("[Серый, Лис, Бобр, null]", names(roster()));
        waitForPets("[Серый, Лис, Бобр, null]", false);
        // The cursor is on slot 0, so two DOWN presses release the beaver in slot 2, leaving two
        // pets.
        release(2);
        Emulator.waitFor("the release", () -> roster()[2] == null);
        waitForPets("[Серый, Лис, null, null]", false);
        assertEquals(2, Emulator.get("app.screen.PartyScreen", "count"));
        // reordering: the fox taken to the last place, then a tap on the first row swaps them
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SOFT_LEFT);
        choose(0);
        Emulator.press(Emulator.DOWN, 2);
        // With the fox held over the last place, the tap on the first row swaps it there, the move
        // shown but not yet kept.
        Emulator.tap(120, 42);
        assertEquals("[Лис, null, null, Серый]", names(roster()));
        // The right soft key cancels the move and restores the order before it.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("[Серый, Лис, null, null]", names(roster()));
        closeToTheWorld();
    }

    /** The pet's menu on the roster's selected pet; returns that pet. */
    static Object details(final int entry, final String screen) {
        // FIRE opens the selected pet's menu; the pet returned is slot 1, the fox, which j2 keeps
        // selected.
        Emulator.press(Emulator.FIRE);
        choose(entry);
        Emulator.waitForScreen(screen);
        return roster()[1];
    }

    @Test
    public void j2_petDetails() {
        openRoster();
        Emulator.press(Emulator.DOWN);
        details(0, "app.screen.PropertyScreen");
        Emulator.press(Emulator.SOFT_RIGHT);
        final Object fox = details(1, "app.screen.StatUpgradeScreen");
        // Points are moved between attributes and confirmed: the fox's element attributes end as
        // shown and its first base attribute at 122.
        Emulator.press(Emulator.LEFT, 3);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Очки распределены", Play.dismissMessage());
        assertEquals("[2, 0, 0, 0, 0, 0, 0, 3]", Arrays.toString((int[]) Emulator.field(fox, "elementAttribs")));
        assertEquals(122, ((int[]) Emulator.field(fox, "baseAttribs"))[0]);
        Emulator.press(Emulator.SOFT_RIGHT);
        details(2, "app.screen.SkillListScreen");
        // FIRE shows the selected skill's details and the right soft key hides them; the left soft
        // key and the second confirmation choice then remove skill 0.
        Emulator.press(Emulator.FIRE);
        assertEquals(true, Emulator.get("app.screen.SkillListScreen", "showingDetails"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen("app.catalog.TextListScreen");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertNull(((Object[]) Emulator.field(fox, "skills"))[0]);
        // a tap on the upper part of the third row, as drawn
        Emulator.tap(100, 102);
        assertEquals(2, Emulator.get("app.screen.SkillListScreen", "index"));
        Emulator.press(Emulator.SOFT_RIGHT);
        details(3, "app.screen.ItemSlotScreen");
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.shop.ItemDetailScreen");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.screen.ItemSlotScreen");
        // The left soft key takes the pet's first item into bag cell 3, which the server then
        // lists as the collar.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the item in the bag", () -> ((Object[]) Emulator.get("app.shop.InventoryScreen", "items"))[3] != null);
        assertNull(((Object[]) Emulator.field(fox, "items"))[0]);
        Emulator.press(Emulator.SOFT_RIGHT);
        details(4, "app.screen.StatPairScreen");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.screen.PartyScreen");
        // The server's view of pet 1 reflects both the attribute and the skill changes.
        assertEquals("[2, 0, 0, 0, 0, 0, 0, 3] - - - - - Метеор - -", Peek.pet(server, "Алекс", 1));
        assertEquals("Ошейник", Peek.item(server, "Алекс", 3));
        closeToTheWorld();
    }

    @Test
    public void j3_storageAtTheKeeper() {
        // down to row 4 (the elder stands in row 3), right to the last column, down above the keeper
        Play.walk(Emulator.DOWN, 1);
        Play.walk(Emulator.RIGHT, 11);
        Play.walk(Emulator.DOWN, 12);
        // The stored tab opens on its first pet: FIRE takes the hedgehog into the roster's first
        // free place, 2, and empties its place in storage.
        openStorage(1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the pet from storage", () -> roster()[2] != null);
        assertEquals("[Серый, Лис, Ёж, null]", names(roster()));
        waitForPets("[null, Кот, Сова, null]", true);
        closeToTheWorld();
        // From the carried tab the hedgehog in place 2 goes back into storage's first free place,
        // 0.
        openStorage(0);
        carried(2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the pet into storage", () -> roster()[2] == null);
        waitForPets("[Ёж, Кот, Сова, null]", true);
        waitForPets("[Серый, Лис, null, null]", false);
        closeToTheWorld();
    }

    @Test
    public void j4_anotherPlayersPets() {
        Emulator.waitFor("the wanderer", 30, () -> WorldTest.getNpc(1002) != null);
        Play.nearby("Странник");
        // Entry 4 of the nearby player's menu lists that player's pets, two here.
        choose(4);
        Emulator.waitForScreen("app.screen.PetListScreen");
        assertEquals("[Лис, Ворон]", names((Object[]) Emulator.get("app.screen.PetListScreen", "pets")));
        // a tap where a fourth row would be, past the wanderer's two places
        Emulator.tap(120, 240);
        // A tap past the listed rows leaves the index at 0.
        assertEquals(0, Emulator.get("app.screen.PetListScreen", "index"));
        Emulator.press(Emulator.FIRE);
        choose(2);
        Emulator.waitForScreen("app.screen.SkillListScreen");
        // For another player's pet the left soft key does nothing, so the skill screen stays.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("app.screen.SkillListScreen", Emulator.screenName());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.screen.PetListScreen");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.screen2.NearbyPlayersMenu");
        closeToTheWorld();
    }

    @Test
    public void k1_storageFull() {
        openStorage(0);
        carried(1);
        // The fox fills storage's fourth place, so the next pet is refused with the full message.
        Emulator.press(Emulator.FIRE);
        waitForPets("[Ёж, Кот, Сова, Лис]", true);
        carried(0);
        Emulator.press(Emulator.FIRE);
        assertEquals("Питомец полон", Play.dismissMessage());
        closeToTheWorld();
    }

    @Test
    public void k2_carryListFull() {
        openStorage(1);
        // Each FIRE takes the selected stored pet into the carried list and DOWN moves on, so
        // three rounds take the hedgehog, cat and owl and fill all four carried places.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.press(Emulator.DOWN);
        }
        waitForPets("[Серый, Ёж, Кот, Сова]", false);
        // The fox, still stored, is refused because the carried list is full.
        Emulator.press(Emulator.FIRE);
        assertEquals("Питомец полон", Play.dismissMessage());
        waitForPets("[null, null, null, Лис]", true);
        closeToTheWorld();
    }

    @Test
    public void k3_lastCarriedPet() {
        // with five pets the storage is full before one is left: one goes first
        openRoster();
        // Releasing the owl leaves three carried pets and three free storage places, so after two
        // go into storage a place is still free and the third refusal comes from the must-carry
        // rule, not from full storage.
        release(3);
        Emulator.waitFor("the release", () -> roster()[3] == null);
        closeToTheWorld();
        openStorage(0);
        carried(1);
        Emulator.press(Emulator.FIRE);
        carried(2);
        Emulator.press(Emulator.FIRE);
        carried(0);
        Emulator.press(Emulator.FIRE);
        assertEquals("Должен нести питомец", Play.dismissMessage());
        waitForPets("[Серый, null, null, null]", false);
        closeToTheWorld();
    }
}
