/*
 * Exercises the mall menus, the auto-fight settings and the off-line hang inside the world,
 * checking screens by reflection, the server through Peek and outgoing requests through
 * Emulator.platformRequests. LCDUI forms are not driven by keys here: the helpers find items by
 * label, set their values directly and fire commands through MicroEmulator's display access. The
 * methods run in name order on one session, so j3 reads the week record left by the purchase in
 * j2, and j5 stops the hang that j4 starts.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import stub.Peek;

/** The mall (recharge, records, special item shops), the auto-fight settings and the off-line hang. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MallTest extends InWorld {

    /**
     * Waits until the shown displayable is an LCDUI Form and returns it; callers also use it to
     * wait for a form to come back after an alert.
     */
    static Form form() {
        Emulator.waitFor("the recharge form", () -> Emulator.displayable() instanceof Form);
        return (Form) Emulator.displayable();
    }

    /**
     * Returns the first item whose label equals the given one; an item with a null label never
     * matches, and a missing label fails the test with an AssertionError.
     */
    static Item item(final Form form, final String label) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no " + label + " on the form");
    }

    /** A command on the shown form or alert. */
    static void command(final Command command) {
        // Calls the display's commandAction as a soft key would, then sleeps 300 ms so the MIDlet
        // can act before the next check.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, Emulator.displayable());
        Emulator.sleep(300);
    }

    /** The form's "Результат" command. */
    static void result() {
        // The command is read by name from the input form class, so the very Command object the
        // form registered is fired.
        command((Command) Emulator.get("app.screens.InputForm", "resultCommand"));
    }

    static Object hang(final String field) {
        // Reads the hang state from the main menu screen class by field name.
        return Emulator.get("app.screen2.MainMenuScreen", field);
    }

    @Test
    public void j1_rechargeBySmsAndByCardUnpaid() {
        // Main menu row 7, then its first entry twice, opens the recharge choices; FIRE takes the
        // first, payment by SMS.
        Play.menu(7, 0, 0);
        Emulator.waitForScreen("app.screens.ChoiceMenu");
        Emulator.press(Emulator.FIRE);
        ((ChoiceGroup) item(form(), "Сумма результата")).setSelectedIndex(1, true);
        // The second amount was selected exclusively just above; the SMS body sent for it reads
        // PAY30.
        result();
        assertEquals("[sms:7132?body=PAY30-1001]", Emulator.platformRequests.toString());
        // The next choice is payment by card; submitting its form empty shows an alert and sends
        // nothing.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        final Form card = form();
        result();
        Emulator.waitFor("the alert", () -> Emulator.displayable() instanceof Alert);
        assertEquals("Номер карты не может быть пустым", ((Alert) Emulator.displayable()).getString());
        command(Alert.DISMISS_COMMAND);
        ((TextField) item(card, "Карта")).setString("4111");
        ((TextField) item(card, "Пароль")).setString("secret");
        // Waits for the card form to be shown again after the alert is dismissed, before
        // submitting it.
        form();
        result();
        assertEquals("Оплата 10 руб. картой 4111 не прошла", Play.dismissMessage());
        // The refused card payment leaves both balances at their starting figures, 200 reserve and
        // 1000 gold.
        assertEquals(200, Peek.reserve(server, "Алекс"));
        assertEquals(1000, Peek.gold(server, "Алекс"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.MainMenu");
    }

    @Test
    public void j3_monthAndWeekRecords() {
        Play.menu(7, 0, 1);
        Emulator.waitForScreen("app.screens.MonthRecordScreen");
        assertEquals(0, ((int[][][]) Emulator.field(Emulator.screen(), "records"))[0].length);
        // The month list is empty; the left soft key and DOWN leave the month index at 1.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.field(Emulator.screen(), "monthIndex"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Play.menu(7, 0, 2);
        Emulator.waitForScreen("app.screens.WeekRecordScreen");
        // the purchase of the special items test, this week
        final int[][][] records = (int[][][]) Emulator.field(Emulator.screen(), "records");
        // records[0] is this week's list; a record keeps the month at index 0, the day at 1 and
        // the amount at 4, so the wings bought for 50 in j2 show as today's date and 50.
        assertEquals(1, records[0].length);
        assertArrayEquals(new int[] {java.time.LocalDate.now().getMonthValue(), java.time.LocalDate.now().getDayOfMonth(), 50},
                new int[] {records[0][0][0], records[0][0][1], records[0][0][4]});
        assertEquals(0, records[1].length);
        Emulator.press(Emulator.SOFT_LEFT);
        // The left soft key alone moves the week index to 1.
        assertEquals(1, Emulator.field(Emulator.screen(), "weekIndex"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.MainMenu");
    }

    @Test
    public void j2_specialItemShopsSellForS() {
        final String[] first = {"Крылья", "Рубин", "Кольцо"};
        // Groups 5 to 7 are mall entries 1 to 3, so group - 4 picks the entry and group - 5
        // indexes the expected first item.
        for (int group = 5; group <= 7; group++) {
            Play.menu(7, group - 4);
            Emulator.waitForScreen("app.shop.ShopScreen");
            assertEquals(group, Emulator.get("app.shop.ShopScreen", "group"));
            assertEquals(0, Emulator.get("app.shop.ShopScreen", "shopType"));
            assertEquals(first[group - 5], String.valueOf(Emulator.field(((Object[]) Emulator.get("app.shop.ShopScreen", "buyItems"))[0], "name")));
            // Only the wings shop buys: FIRE, DOWN, FIRE buys the first item, the reserve falls
            // from 200 to 150, so the wings cost 50, and the server puts them in bag cell 3.
            if (group == 5) {
                Emulator.press(Emulator.FIRE);
                Emulator.press(Emulator.DOWN);
                Emulator.press(Emulator.FIRE);
                assertEquals("Куплено: Крылья x1", Play.dismissMessage());
                assertEquals(150, Peek.reserve(server, "Алекс"));
                // The character screen's copy of the reserve changes only after the server
                // replies, so it is waited for rather than asserted.
                Emulator.waitFor("the S", () -> (Integer) Emulator.get("app.screen2.CharacterScreen", "reserve") == 150);
                assertEquals("Крылья 1", Peek.cells(server, "Алекс", "items")[3]);
                Emulator.waitFor("the wings in the bag", () -> "Крылья".equals(String.valueOf(Emulator.field(((Object[]) Emulator.get("app.shop.InventoryScreen", "items"))[3], "name"))));
            }
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.waitForScreen("app.menu.MainMenu");
        }
    }

    @Test
    public void j4_autoFightSettingsStartTheHang() {
        // Row 8, entry 3 opens the auto-fight settings; the arrow presses change some of them
        // before the left soft key starts the hang.
        Play.menu(8, 3);
        Emulator.waitForScreen("app.screen2.FightTrainingScreen");
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.UP, 2);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the hang screen", () -> (Boolean) hang("active"));
        // The server keeps the chosen settings as this byte array, compared whole.
        assertArrayEquals(new byte[] {45, 50, 50, 50, 0, 0, 0, 0, 1}, Peek.hang(server, "Алекс"));
        // the battle the stand-in plays meanwhile opens no turn menu
        Emulator.waitForScreen("app.battle.BattleScreen");
        assertEquals(0, Emulator.get("app.battle.BattleScreen", "menuState"));
        // The battle plays out and the world comes back with no key pressed.
        Emulator.waitForScreen("app.menu.GameScreen");
    }

    @Test
    public void j5_hangScreenMessagesChannelsAndStop() {
        // Starting the hang left one message in the inbox.
        final Object inbox = Emulator.get("app.screen2.CharacterScreen", "inbox");
        assertEquals(1, Emulator.field(inbox, "count"));
        // The left soft key shows the inbox as the hang screen's current panel; the right soft key
        // closes it, leaving none.
        Emulator.press(Emulator.SOFT_LEFT);
        assertSame(inbox, hang("current"));
        assertEquals("Алекс, удачной охоты!", Emulator.text(((Object[]) Emulator.field(inbox, "bubbles"))[0]));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertNull(hang("current"));
        // Two FIRE presses open the friend list, a single shared instance.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertSame(Emulator.get("app.ui.FriendList", "instance"), hang("current"));
        // The first right soft key closes the panel and the second stops the hang, after which the
        // server drops its hang record.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the hang to stop", () -> !(Boolean) hang("active"));
        assertNull(Peek.hang(server, "Алекс"));
    }

    @Test
    public void j6_offLogsOutAndTheHangGoesOn() {
        // The hang starts again with the settings saved in j4, so only the left soft key is
        // pressed.
        Play.menu(8, 3);
        Emulator.waitForScreen("app.screen2.FightTrainingScreen");
        Emulator.press(Emulator.SOFT_LEFT);
        final Object inbox = Emulator.get("app.screen2.CharacterScreen", "inbox");
        Emulator.waitFor("the hang screen and its message", () -> (Boolean) hang("active") && (Integer) Emulator.field(inbox, "count") == 1);
        // The presses below end in a log out, seen through the server's online flag.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the log out", () -> !Peek.online(server, "Алекс"));
        // The hang record outlives the log out, so the hang goes on off-line; the MIDlet then
        // ends, which makes this the class's last test.
        assertNotNull(Peek.hang(server, "Алекс"));
        Emulator.waitForTheEnd();
    }
}
