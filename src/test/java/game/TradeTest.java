/*
 * Trades between the emulated client and a second player whose side is a RawClient from
 * ChatTest.enter, shared by every test in the class. The client acts by keys on the trade screen,
 * while the second side reads and writes raw category 4 frames: type 0 carries the inviter's name,
 * 1 an offer, 2 a confirmation and 3 a cancellation, as these tests use them. Results are checked
 * on the server through Peek and on the client's screens. Tests run in name order on one account,
 * so the 950 gold checked in j2 comes from j1's trade.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.Peek;

/** Trade with Мира, a second player on a second connection, from the nearby players' list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeTest extends InWorld {
    /**
     * Opened once before the tests and closed once after all of them.
     */
    private static RawClient mira;

    @BeforeClass
    public static void enter() throws Exception {
        mira = ChatTest.enter();
    }

    @AfterClass
    public static void close() throws Exception {
        // The field stays null if enter threw before assigning it, so close skips the socket.
        if (mira != null) {
            mira.close();
        }
    }

    /** Fire on the world screen → Мира → "Сделка"; Мира's side opens with Алекс's name. */
    static void openTrade() throws IOException {
        Play.nearby("Мира");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.screen2.TradeScreen");
        // expect discards earlier frames until the 4,0 frame arrives; its body starts with the
        // inviter's name in the form ChatTest.msg reads.
        assertEquals("Алекс", ChatTest.msg(mira.expect(4, 0)));
        assertEquals("Мира", String.valueOf(Emulator.get("app.screen2.TradeScreen", "partnerName")));
    }

    /** Leaves the nearby players' list for the world screen. */
    static void backToTheWorld() {
        Emulator.waitForScreen("app.screen2.NearbyPlayersMenu");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.GameScreen");
    }

    static String names(final String field) {
        final Object[] slots = (Object[]) Emulator.get("app.screen2.TradeScreen", field);
        final String[] names = new String[slots.length];
        for (int i = 0; i < slots.length; i++) {
            // Empty slots stay null and print as null, so one string comparison checks both the
            // names and their positions.
            names[i] = slots[i] == null ? null : String.valueOf(Emulator.field(slots[i], "name"));
        }
        return Arrays.toString(names);
    }

    /** An offer (4,1) as Мира's client reads it: the items' names, the gold and the pet's name. */
    static String offer(final DataInputStream in) throws IOException {
        final StringBuilder text = new StringBuilder();
        // For each item only its name is kept; the following short, four bytes, two shorts, one
        // byte and the counted text lines are read and dropped.
        for (int n = in.readByte(); n > 0; n--) {
            text.append(ChatTest.msg(in)).append(' ');
            in.readShort();
            in.skipBytes(4);
            in.readShort();
            in.readShort();
            in.readByte();
            for (int lines = in.readByte(); lines > 0; lines--) {
                ChatTest.msg(in);
            }
        }
        // The gold follows as an int, then a pet flag: a positive flag means one more byte and the
        // pet's name. This gives "Свиток 100 Бобр" in j1 and "Зелье 0" in j2.
        text.append(in.readInt());
        if (in.readByte() > 0) {
            in.readByte();
            text.append(' ').append(ChatTest.msg(in));
        }
        return text.toString();
    }

    @Test
    public void j1_trade() throws Exception {
        openTrade();
        // Мира offers her capture card (cell 2), 50 gold and Лис (place 0)
        mira.send(new RawClient.Out(4, 1).b(1).b(2).i(50).b(0));
        Emulator.waitFor("Мира's offer", () -> "[Карта захвата, null, null, null, null]".equals(names("partnerItems")));
        assertEquals(50, Emulator.get("app.screen2.TradeScreen", "gold"));
        // fire views her pet (up from the first own cell) and her item
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.catalog.ChoiceScreen");
        assertEquals("Лис", String.valueOf(Emulator.field(Emulator.screen(), "title")));
        Emulator.press(Emulator.SOFT_RIGHT);
        // Two more Up presses move from the pet to her item.
        Emulator.press(Emulator.UP, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.shop.ItemDetailScreen");
        assertEquals("Карта захвата", String.valueOf(Emulator.field(Emulator.get("app.shop.ItemDetailScreen", "item"), "name")));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.screen2.TradeScreen");
        // Алекс offers the scroll (cell 1), 100 gold and Бобр (place 2)
        Emulator.press(Emulator.DOWN, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("[Свиток, null, null, null, null]", names("offeredItems"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.catalog.DigitPickerScreen");
        // From the units digit, two Left presses and one Down set the hundreds digit to 1, which
        // gives 100 gold.
        Emulator.press(Emulator.LEFT, 2);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.screen2.TradeScreen");
        assertEquals(100, Emulator.get("app.screen2.TradeScreen", "tradeAmount"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP, 3);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        assertEquals("Бобр", String.valueOf(Emulator.field(Emulator.get("app.screen2.TradeScreen", "offeredPet"), "name")));
        Emulator.press(Emulator.SOFT_LEFT);
        // Soft Left sends the offer, and the second side reads it as a 4,1 frame.
        assertEquals("Свиток 100 Бобр", offer(mira.expect(4, 1)));
        // Алекс confirms and waits for Мира, who confirms too
        Emulator.press(Emulator.SOFT_LEFT);
        // The first confirmation only waits; the partner's 4,2 completes the deal, and the
        // client's own 4,2 is drained next.
        assertEquals("Жду подтверждения другой стороны", Play.dismissMessage());
        mira.send(new RawClient.Out(4, 2));
        mira.expect(4, 2);
        assertEquals("Сделка состоялась", Play.dismissMessage());
        backToTheWorld();
        // Only the first three item cells are compared.
        assertEquals("[Зелье 3, Карта захвата 2, Карта захвата 2]", Arrays.toString(Arrays.copyOf(Peek.cells(server, "Алекс", "items"), 3)));
        assertEquals("[Зелье 3, Свиток 1, Свиток 1]", Arrays.toString(Arrays.copyOf(Peek.cells(server, "Мира", "items"), 3)));
        assertEquals("[Лис, Волк, Лис, null]", Arrays.toString(Peek.pets(server, "Алекс", false)));
        assertEquals("[Бобр, null, null, null]", Arrays.toString(Peek.pets(server, "Мира", false)));
        // Both sides started with 1000 gold: 1000 - 100 + 50 = 950, and 1000 + 100 - 50 = 1050.
        assertEquals(950, Peek.gold(server, "Алекс"));
        assertEquals(1050, Peek.gold(server, "Мира"));
        // the client shows what the stand-in told it
        Emulator.waitFor("the inventory", () -> "Карта захвата".equals(String.valueOf(Emulator.field(((Object[]) Emulator.get("app.shop.InventoryScreen", "items"))[1], "name"))));
        assertEquals(950, Emulator.call("app.screen2.CharacterScreen", "getGold"));
        assertEquals("[Лис, Волк, Лис, null]", PetsTest.names((Object[]) Emulator.get("app.screen.PartyScreen", "slots")));
    }

    @Test
    public void j2_cancel() throws Exception {
        openTrade();
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_LEFT);
        // Fire, Left, Fire offers only the potion, with no gold and no pet.
        assertEquals("Зелье 0", offer(mira.expect(4, 1)));
        Emulator.press(Emulator.SOFT_RIGHT);
        backToTheWorld();
        mira.expect(4, 2);
        // Cancelling sends the partner a 4,2 frame followed by a 1,0 text frame.
        assertEquals("Сделка отменена", ChatTest.msg(mira.expect(1, 0)));
        assertEquals("[Зелье 3, Карта захвата 2, Карта захвата 2]", Arrays.toString(Arrays.copyOf(Peek.cells(server, "Алекс", "items"), 3)));
        // Nothing changed hands, so j1's items and 950 gold remain.
        assertEquals(950, Peek.gold(server, "Алекс"));
    }

    /** The digit picker gives no more gold than the character has. */
    @Test
    public void k1_goldUpToOwn() throws Exception {
        openTrade();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.catalog.DigitPickerScreen");
        // Three Left presses reach the thousands digit, where Down leaves the total at 0 because
        // 1000 is above the 950 gold held.
        Emulator.press(Emulator.LEFT, 3);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, Emulator.call("app.catalog.DigitPickerScreen", "getTotal"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN, 9);
        // Back on the hundreds digit, nine Down presses give 900, the highest hundreds value under
        // 950.
        assertEquals(900, Emulator.call("app.catalog.DigitPickerScreen", "getTotal"));
        Emulator.press(Emulator.FIRE);
        assertEquals(900, Emulator.get("app.screen2.TradeScreen", "tradeAmount"));
        // Мира cancels: Алекс's side closes
        mira.send(new RawClient.Out(4, 3));
        assertEquals("Сделка отменена", Play.dismissMessage());
        backToTheWorld();
    }
}
