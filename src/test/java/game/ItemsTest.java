/*
 * Plays the item and money scenarios against GameServer in name order, j1 to j8 and then k1 to k3,
 * each test starting from the inventory, gold, stash and shelves the one before left. The client's
 * grid and gold are read from InventoryScreen and CharacterScreen statics by reflection and
 * compared with the server's through Peek, so every waitForItems and waitForGold checks that both
 * sides agree. talk walks the player to an NPC below row 14 and picks a dialog choice, and menu,
 * pick and craft drive the item menu and the craft grid with key presses.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.Peek;

/**
 * Items and money on a socket: the inventory, item details, the shops the stand-in's NPCs on row 15
 * of the village open (merchant, stash, car dealer, own shop, the wanderer's shelf, the master).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest extends InWorld {

    /** A grid as "cell name quantity; ..." (the stand-in's and the client's alike). */
    static String show(final String[] cells) {
        // Empty cells are skipped, but the others keep their index; for example, {"A 1", null, "B
        // 2"} gives "0 A 1; 2 B 2", and an empty grid gives "".
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                text.append(text.length() > 0 ? "; " : "").append(i).append(' ').append(cells[i]);
            }
        }
        return text.toString();
    }

    /** The client's inventory: InventoryScreen.items, each Slot's name and quantity. */
    static String inventory() {
        final Object[] items = (Object[]) Emulator.get("app.shop.InventoryScreen", "items");
        final String[] cells = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            // Each cell is written as "name quantity" so that it matches the server's cells in
            // show().
            cells[i] = items[i] == null ? null : Emulator.field(items[i], "name") + " " + Emulator.field(items[i], "quantity");
        }
        return show(cells);
    }

    /** Waits for the client to show the inventory, the same as the stand-in's. */
    static void waitForItems(final String expected) {
        // The client is waited for first, and then the server's cells are asserted once, so the
        // server must already hold the same grid by then.
        Emulator.waitFor("the inventory " + expected, () -> expected.equals(inventory()));
        assertEquals(expected, show(Peek.cells(server, "Алекс", "items")));
    }

    static void waitForGold(final int gold) {
        // The same order as in waitForItems: the client's static gold is polled, and then the
        // server's is asserted.
        Emulator.waitFor("gold " + gold, () -> (Integer) Emulator.get("app.screen2.CharacterScreen", "gold") == gold);
        assertEquals(gold, Peek.gold(server, "Алекс"));
    }

    /** Walks down column 3 to row 14, along it to column x, into the NPC below, and picks a choice of its dialog. */
    static void talk(final int x, final int choice) {
        Play.waitForTheMap();
        // The cell is read as {column, row}.
        final int[] at = Play.cell(Play.player());
        Play.walk(Emulator.DOWN, 14 - at[1]);
        // The direction follows the sign of the difference: from column 3 with x = 6, RIGHT is
        // pressed 3 times.
        Play.walk(x > at[0] ? Emulator.RIGHT : Emulator.LEFT, Math.abs(x - at[0]));
        assertArrayEquals(new int[] {x, 14}, Play.cell(Play.player()));
        // Stepping onto the NPC below opens its dialog instead of moving.
        Play.walk(Emulator.DOWN, 1);
        Emulator.waitForScreen("app.menu.PagedListScreen");
        // The left soft key opens the dialog's choices, DOWN moves choice times, and the left soft
        // key picks.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.DOWN, choice);
        Emulator.press(Emulator.SOFT_LEFT);
    }

    /** Fire on the selected cell and a choice of the item menu. */
    static void menu(final int choice) {
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.catalog.ChoiceScreen");
        Emulator.press(Emulator.DOWN, choice);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void j1_inventory() {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen("app.menu.MainMenu");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.shop.InventoryScreen");
        // This is the starting grid, and the later steps change it.
        waitForItems("0 Зелье 3; 1 Свиток 1; 2 Карта захвата 2");
        // Choice 0 of the item menu uses the item, and FIRE confirms it; the potion quantity falls
        // from 3 to 2.
        menu(0);
        Emulator.press(Emulator.FIRE);
        assertEquals("Использовано: Зелье", Play.dismissMessage());
        waitForItems("0 Зелье 2; 1 Свиток 1; 2 Карта захвата 2");
        Emulator.press(Emulator.RIGHT);
        menu(0);
        assertEquals("Использовано: Свиток", Play.dismissMessage());
        waitForItems("0 Зелье 2; 2 Карта захвата 2");
        Emulator.press(Emulator.LEFT);
        // Choice 1 moves the item: RIGHT 3 takes the cursor from cell 0 to cell 3, where FIRE
        // drops it.
        menu(1);
        Emulator.press(Emulator.RIGHT, 3);
        Emulator.press(Emulator.FIRE);
        waitForItems("2 Карта захвата 2; 3 Зелье 2");
        // Choice 3 toggles the lock: the first use sets state 1, and the second asks for a
        // password and sets state 0.
        menu(3);
        assertEquals("Предмет заблокирован", Play.dismissMessage());
        assertEquals(1, Emulator.field(Emulator.call("app.shop.InventoryScreen", "getSelectedItem"), "state"));
        menu(3);
        Emulator.type("demo123");
        assertEquals("Предмет разблокирован", Play.dismissMessage());
        assertEquals(0, Emulator.field(Emulator.call("app.shop.InventoryScreen", "getSelectedItem"), "state"));
        // Choice 2 opens a list whose second entry removes the potions from cell 3.
        menu(2);
        Emulator.waitForScreen("app.catalog.TextListScreen");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        waitForItems("2 Карта захвата 2");
        Emulator.press(Emulator.SOFT_RIGHT, 2);
        Emulator.waitForScreen("app.menu.GameScreen");
    }

    @Test
    public void j2_itemDetails() {
        talk(3, 0);
        Emulator.waitForScreen("app.catalog.ChoiceScreen");
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.shop.ShopScreen");
        // RIGHT selects the second goods cell, and the left soft key opens its details.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen("app.shop.ItemDetailScreen");
        assertEquals("Книга", String.valueOf(Emulator.field(Emulator.get("app.shop.ItemDetailScreen", "item"), "name")));
        // Three DOWN presses stop at scroll 2, so scrolling stops there; one UP brings it back to
        // 1.
        Emulator.press(Emulator.DOWN, 3);
        assertEquals(2, Emulator.get("app.shop.ItemDetailScreen", "scroll"));
        Emulator.press(Emulator.UP);
        assertEquals(1, Emulator.get("app.shop.ItemDetailScreen", "scroll"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.shop.ShopScreen");
    }

    @Test
    public void j3_npcShop() {
        // Back on the first goods cell, DOWN 3 sets the quantity before buying, which gives "x3".
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN, 3);
        Emulator.press(Emulator.FIRE);
        assertEquals("Куплено: Зелье x3", Play.dismissMessage());
        waitForItems("0 Зелье 3; 2 Карта захвата 2");
        waitForGold(940);
        Emulator.press(Emulator.SOFT_RIGHT);
        talk(3, 0);
        Emulator.waitForScreen("app.catalog.ChoiceScreen");
        // The second choice sells; after the sale, gold goes from 940 to 970.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        waitForItems("2 Карта захвата 2");
        waitForGold(970);
        Emulator.press(Emulator.SOFT_RIGHT);
        // The NPC's second dialog choice opens another shop; after buying there, the reserve read
        // from CharacterScreen is 190.
        talk(3, 1);
        Emulator.waitForScreen("app.shop.ShopScreen");
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("Куплено: Эликсир x1", Play.dismissMessage());
        waitForItems("0 Эликсир 1; 2 Карта захвата 2");
        assertEquals(190, Emulator.get("app.screen2.CharacterScreen", "reserve"));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void j4_stash() {
        talk(4, 0);
        Emulator.waitForScreen("app.catalog.ChoiceScreen");
        // The stash's first choice deposits: the elixir leaves the inventory, and the server's
        // stash then holds the ring and the elixir.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        waitForItems("2 Карта захвата 2");
        assertEquals("0 Кольцо 1; 1 Эликсир 1", show(Peek.cells(server, "Алекс", "stash")));
        Emulator.press(Emulator.SOFT_RIGHT);
        talk(4, 0);
        Emulator.waitForScreen("app.catalog.ChoiceScreen");
        // The second choice withdraws the first stash cell, the ring, into inventory cell 0.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        waitForItems("0 Кольцо 1; 2 Карта захвата 2");
        assertEquals("1 Эликсир 1", show(Peek.cells(server, "Алекс", "stash")));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void j5_carShop() {
        talk(5, 0);
        Emulator.waitForScreen("app.shop.CarShopScreen");
        // RIGHT picks the second car, and buying it lowers the reserve left by j3 from 190 to 40.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("Теперь у вас автомобиль", Play.dismissMessage());
        assertEquals((byte) 1, Emulator.get("app.screen2.BusStopScreen", "_busId"));
        assertEquals(40, Emulator.get("app.screen2.CharacterScreen", "reserve"));
    }

    @Test
    public void j6_ownShop() {
        talk(6, 0);
        Emulator.waitForScreen("app.catalog.ChoiceScreen");
        // The first choice puts the ring from cell 0 on the shelf; LEFT and DOWN 2 set the listing
        // before it is confirmed.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        waitForItems("2 Карта захвата 2");
        assertEquals("0 Кольцо 1", show(Peek.cells(server, "Алекс", "shelf")));
        Emulator.press(Emulator.SOFT_RIGHT);
        talk(6, 0);
        Emulator.waitForScreen("app.catalog.ChoiceScreen");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // The shelf's price is checked before the ring is taken back into the inventory.
        assertEquals(20, Emulator.field(((Object[]) Emulator.get("app.shop.OwnShopScreen", "shelf"))[0], "price"));
        Emulator.press(Emulator.FIRE);
        waitForItems("0 Кольцо 1; 2 Карта захвата 2");
        assertEquals("", show(Peek.cells(server, "Алекс", "shelf")));
        Emulator.press(Emulator.SOFT_RIGHT);
        // The second choice names the shop through the text input form, and the server stores the
        // name.
        talk(6, 1);
        Emulator.type("У Алекса");
        assertEquals("Магазин назван: У Алекса", Play.dismissMessage());
        assertEquals("У Алекса", Peek.shop(server, "Алекс"));
    }

    @Test
    public void j7_playerShop() {
        talk(7, 0);
        Emulator.waitForScreen("app.shop.BuyScreen");
        // Buying 2 from another player's shelf lowers gold from 970 to 910, raises the seller's
        // gold and leaves 3 on the seller's shelf.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        assertEquals("Куплено у Странник: Кристалл x2", Play.dismissMessage());
        waitForItems("0 Кольцо 1; 1 Кристалл 2; 2 Карта захвата 2");
        waitForGold(910);
        assertEquals(1060, Peek.gold(server, "Странник"));
        assertEquals("0 Кристалл 3", show(Peek.cells(server, "Странник", "shelf")));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /** In the craft screen's grid: moves the inventory cursor to a cell and picks it. */
    static void pick(final int cell) {
        final int col = (Integer) Emulator.get("app.shop.InventoryScreen", "cursorCol");
        final int row = (Integer) Emulator.get("app.shop.InventoryScreen", "cursorRow");
        // The grid is five wide: column = cell % 5 and row = cell / 5; for example, cell 7 from
        // cursor (0,0) takes RIGHT 2 and DOWN 1.
        Emulator.press(cell % 5 < col ? Emulator.LEFT : Emulator.RIGHT, Math.abs(cell % 5 - col));
        Emulator.press(cell / 5 < row ? Emulator.UP : Emulator.DOWN, Math.abs(cell / 5 - row));
        Emulator.press(Emulator.FIRE);
    }

    /** The master's "Строить" with the items of two cells. */
    static void craft(final int first, final int second) {
        talk(8, 0);
        Emulator.waitForScreen("app.shop.CraftScreen");
        Emulator.press(Emulator.FIRE);
        pick(first);
        // DOWN moves from the first item slot to the second, and DOWN 2 after it reaches the build
        // entry that FIRE confirms.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        pick(second);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void j8_craft() {
        // The ring in cell 0 and one crystal from cell 1 make an amulet, so the crystals fall from
        // 2 to 1.
        craft(0, 1);
        assertEquals("Построено: Амулет", Play.dismissMessage());
        waitForItems("0 Амулет 1; 1 Кристалл 1; 2 Карта захвата 2");
        // no recipe takes an amulet and a capture card: nothing is taken
        craft(0, 2);
        assertEquals("Из этих вещей ничего не построить", Play.dismissMessage());
        waitForItems("0 Амулет 1; 1 Кристалл 1; 2 Карта захвата 2");
    }

    @Test
    public void k1_notEnoughGold() {
        talk(3, 0);
        Emulator.waitForScreen("app.catalog.ChoiceScreen");
        Emulator.press(Emulator.FIRE);
        // RIGHT 3 picks goods whose price is more than the gold; the refusal must leave gold and
        // items unchanged.
        Emulator.press(Emulator.RIGHT, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("Менее, чем сумма", Play.dismissMessage());
        Emulator.press(Emulator.SOFT_RIGHT, 2);
        Emulator.waitForScreen("app.menu.GameScreen");
        waitForGold(910);
        waitForItems("0 Амулет 1; 1 Кристалл 1; 2 Карта захвата 2");
    }

    @Test
    public void k2_nothingToSell() {
        talk(3, 0);
        Emulator.waitForScreen("app.catalog.ChoiceScreen");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // Cell 3 of the inventory is empty, so selling it must send nothing: after the pause, the
        // shop stays on screen and no wait screen is open.
        Emulator.press(Emulator.RIGHT, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(500);
        assertEquals("app.shop.ShopScreen", Emulator.screenName());
        assertNull(Emulator.call("app.catalog.WaitScreen", "current"));
        waitForGold(910);
        waitForItems("0 Амулет 1; 1 Кристалл 1; 2 Карта захвата 2");
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void k3_fullInventory() {
        talk(3, 0);
        Emulator.waitForScreen("app.catalog.ChoiceScreen");
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        // Seventeen stones fill the 17 free cells of a 20-cell inventory that holds 3 items, so
        // getFreeSlots reaches 0.
        Emulator.press(Emulator.DOWN, 7);
        Emulator.press(Emulator.FIRE);
        assertEquals("Куплено: Камень x17", Play.dismissMessage());
        Emulator.waitFor("a full inventory", () -> (Integer) Emulator.call("app.shop.InventoryScreen", "getFreeSlots") == 0);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        // With no room, the quantity picker offers a total of 0, and confirming it shows no
        // message and changes nothing.
        assertEquals(0, Emulator.get("app.catalog.DigitPickerScreen", "total"));
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(500);
        assertNull(Play.message());
        // The server still holds exactly 20 occupied cells.
        assertEquals(20, show(Peek.cells(server, "Алекс", "items")).split("; ").length);
        Emulator.press(Emulator.SOFT_RIGHT, 2);
        Emulator.waitForScreen("app.menu.GameScreen");
    }
}
