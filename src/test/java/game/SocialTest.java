/*
 * Drives the emulated client by key presses through the bus stop, team, task and association
 * screens, and checks both the client's fields, read by reflection, and the server's records
 * through Peek. NAME_ASCENDING runs j1 through k1 in order on one session, and each test ends back
 * on the world screen so the next can open the main menu. Later tests build on earlier ones: k1
 * expects the association renamed in j5 and the member list left by j4's expulsion. The helpers at
 * the top wrap the steps the tests repeat: talking to an object, reading flags and name lists, and
 * closing the menu.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;

import stub.Peek;

/** The car, the team, the tasks and the association, from the main menu, on a socket. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest extends InWorld {
    /**
     * Classes are looked up by fully qualified name at run time, so a renamed client class breaks
     * these strings rather than the compile.
     */
    private static final String BUS = "app.screen2.BusStopScreen", CLAN = "app.screen2.ClanScreen", ASSOC = "app.assoc.AssociationScreen",
            CHOICE = "app.catalog.ChoiceScreen", MENU = "app.menu.MainMenu";

    /** From the world screen: steps onto an object, then its dialog's choice. */
    static void talk(final int key, final int choice) {
        // A single step onto the object's cell opens its paged dialog; choice then counts the Down
        // presses from the first entry.
        Play.walk(key, 1);
        Emulator.waitForScreen("app.menu.PagedListScreen");
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN, choice);
        Emulator.press(Emulator.FIRE);
    }

    /** The own character's flag: 0 the car it rides, 1 its team role. */
    static int flag(final int index) {
        // The array holds signed bytes, so a value of -1 reads as -1 here, which j1 relies on to
        // see the character leave the car.
        return ((byte[]) Emulator.field(Play.player(), "flags"))[index];
    }

    /** The names of the filled entries of a list of core.Reward records or texts. */
    static List<String> names(final Object list) {
        final List<String> names = new java.util.ArrayList<String>();
        // Null slots are skipped, so an index into the result matches a screen row only when every
        // null comes after the filled entries.
        for (final Object entry : (Object[]) list) {
            if (entry != null) {
                // Reward records contribute their name field; any other entry contributes its
                // toString through String.valueOf.
                names.add(String.valueOf("core.Reward".equals(entry.getClass().getName()) ? Emulator.field(entry, "name") : entry));
            }
        }
        return names;
    }

    static void closeMenu() {
        Emulator.waitForScreen(MENU);
        // Waiting for the faded-in map afterwards keeps the next key from reaching a screen that
        // is still changing.
        Emulator.press(Emulator.SOFT_RIGHT);
        Play.waitForTheMap();
    }

    static int state() {
        // The view numbers the tests use: 7 for the list to join, 0 for the members, 2 for the
        // store, 3 for the announcement, and 4 after the first entry of a member's menu.
        return (Integer) Emulator.get(ASSOC, "view");
    }

    @Test
    public void j1_car() {
        // Main menu row 4 opens the bus stop, where Soft Left toggles the car: flag 0 becomes 0 in
        // the car and -1 out of it.
        Play.menu(4);
        Emulator.waitForScreen(BUS);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the car under the avatar", () -> flag(0) == 0);
        // The server's copy of the flag is checked as well, so both sides agree.
        assertEquals(0, Peek.flags(server, "Алекс")[0]);
        Play.menu(4);
        Emulator.waitForScreen(BUS);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("out of the car", () -> flag(0) == -1);
        Play.menu(4);
        Emulator.waitForScreen(BUS);
        Emulator.press(Emulator.FIRE);
        // The parent's class tells this choice screen apart from other choice screens.
        Emulator.waitFor("the item stash", () -> CHOICE.equals(Emulator.screenName())
                && "app.shop.CollectionScreen".equals(Emulator.field(Emulator.screen(), "parent").getClass().getName()));
        // Two Soft Right presses back out through the choice screen to the bus stop.
        Emulator.press(Emulator.SOFT_RIGHT, 2);
        Emulator.waitForScreen(BUS);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the pet storage", () -> CHOICE.equals(Emulator.screenName())
                && "app.screen.StorageScreen".equals(Emulator.field(Emulator.screen(), "parent").getClass().getName()));
        Emulator.press(Emulator.SOFT_RIGHT, 2);
        Emulator.waitForScreen(BUS);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        // The third row needs a point that has not been set yet, so a message comes instead of a
        // move.
        assertEquals("Не установил точку", Play.dismissMessage());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
        Play.waitForTheMap();
        Play.walk(Emulator.DOWN, 3);
        // The server learns of the steps later than the client moves, so waiting for its position
        // to become 0, 3, 6 keeps the next check from racing it.
        Emulator.waitFor("the stand-in to see the walk", () -> Arrays.equals(new int[] {0, 3, 6}, Peek.position(server, "Алекс")));
        Play.menu(4);
        Emulator.waitForScreen(BUS);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the car at the point", () -> Arrays.equals(new int[] {3, 3}, Play.cell(Play.player())));
        // The field is boxed as a Byte, so it is cast and unboxed before comparing with 40.
        Emulator.waitFor("the fuel used", () -> (Byte) Emulator.get(BUS, "_stock") == 40);
        Play.walk(Emulator.DOWN, 9);
        Play.walk(Emulator.LEFT, 1);
        talk(Emulator.DOWN, 0);
        assertEquals("Машина в гараже", Play.dismissMessage());
        Play.menu(4);
        // Once the car is in the garage, row 4 shows a message instead of opening the bus stop.
        assertEquals("У вас нет автомобиля", Play.dismissMessage());
        closeMenu();
    }

    @Test
    public void j2_team() {
        Play.menu(5);
        Emulator.waitForScreen(CHOICE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(CLAN);
        // The number of Down presses is the leader's index in the filtered search results.
        Emulator.press(Emulator.DOWN, names(Emulator.get(CLAN, "searchResults")).indexOf("Вожак"));
        Emulator.press(Emulator.FIRE);
        assertEquals("Подождите разрешение капитана", Play.dismissMessage());
        // Flag 1 is the team role, as this test's waits show: 2 after joining another team, 1
        // after founding one, 0 outside any team.
        Emulator.waitFor("the team", () -> flag(1) == 2 && names(Emulator.get(CLAN, "members")).containsAll(Arrays.asList("Вожак", "Лучник")));
        // the leader's greeting goes to his row in the team list
        final int leader = names(Emulator.get(CLAN, "members")).indexOf("Вожак");
        // The leader's row is taken once; each poll then re-reads the bubbles array at that fixed
        // row until its remaining count is above zero.
        Emulator.waitFor("the greeting", () -> (Integer) Emulator.field(((Object[]) Emulator.get(CLAN, "bubbles"))[leader], "remaining") > 0);
        Play.menu(5);
        Emulator.waitForScreen(CLAN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("out of the team", () -> flag(1) == 0);
        Play.menu(5);
        Emulator.waitForScreen(CHOICE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // The applicant arrives through the server, so the test waits for applicantCount to reach
        // 1 and does not assert it at once.
        Emulator.waitFor("a team and an applicant", () -> flag(1) == 1 && (Integer) Emulator.get(CLAN, "applicantCount") == 1);
        Play.menu(5);
        Emulator.waitForScreen(CHOICE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(CLAN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the newcomer in the team", () -> names(Emulator.get(CLAN, "members")).equals(Arrays.asList("Алекс", "Новичок")));
        // a tap on the applicants' empty second row leaves the cursor where it is
        final int row = (Integer) Emulator.call("core.GameGraphics", "getFontHeight") + 4;
        // A row is the font height plus 4 pixels. Taking 41 as the list top, the tap lands half a
        // row into the second row; with a 12-pixel font that is 41 + 16 + 8 = 65.
        Emulator.tap(120, 41 + row + row / 2);
        assertEquals(0, Emulator.get(CLAN, "cursor"));
        // The accepted newcomer holds role 2 on the server, the same role this character had as a
        // member.
        assertEquals(2, Peek.flags(server, "Новичок")[1]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(MENU);
        // The main menu keeps its cursor on row 5, so Fire reopens the team choice without
        // Play.menu.
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(CHOICE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(CLAN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the newcomer out", () -> Peek.flags(server, "Новичок")[1] == 0);
        Emulator.press(Emulator.SOFT_LEFT);
        // Soft Left as the founder breaks the whole team up.
        Emulator.waitFor("the team broken up", () -> flag(1) == 0);
        Play.waitForTheMap();
    }

    @Test
    public void j3_tasks() {
        Play.menu(6);
        Emulator.waitForScreen("app.screen2.TaskScreen");
        assertEquals(Arrays.asList("Знакомство"), names(Emulator.get("app.screen2.TaskScreen", "tasks")));
        Emulator.press(Emulator.SOFT_RIGHT);
        closeMenu();
        Play.walk(Emulator.RIGHT, 2);
        talk(Emulator.DOWN, 0);
        // The task giver's first choice adds a second task; its second choice hands that task back
        // in for gold.
        assertEquals("Прогоните волков из леса.", Play.dismissMessage());
        assertEquals(Arrays.asList("Знакомство", "Волки"), names(Emulator.get("app.screen2.TaskScreen", "tasks")));
        talk(Emulator.DOWN, 1);
        assertEquals("Задание выполнено: 50 золотых", Play.dismissMessage());
        assertEquals(Arrays.asList("Знакомство"), names(Emulator.get("app.screen2.TaskScreen", "tasks")));
        Play.menu(6);
        Emulator.waitForScreen("app.screen2.TaskScreen");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen("app.catalog.TextListScreen");
        // Row 6 of the text list confirms, the same row expelSelected uses.
        Emulator.press(Emulator.DOWN, 6);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the task given up", () -> names(Emulator.get("app.screen2.TaskScreen", "tasks")).isEmpty());
        Emulator.press(Emulator.SOFT_RIGHT);
        closeMenu();
    }

    @Test
    public void j4_associationMembers() {
        Play.menu(0, 3);
        // Row 0, then entry 3 of its submenu, opens the association screen, which starts in view 7
        // while the character belongs to no association.
        Emulator.waitFor("the associations to join", () -> ASSOC.equals(Emulator.screenName()) && state() == 7);
        assertEquals(Arrays.asList("Северяне"), names(Emulator.get(ASSOC, "associations")));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the members", () -> state() == 0 && Emulator.get(ASSOC, "entries") != null);
        assertEquals(Arrays.asList("Вожак", "Лучник", "Алекс"), names(Emulator.get(ASSOC, "entries")));
        assertEquals(5000, Emulator.get(ASSOC, "fund"));
        assertEquals(0, Emulator.get("app.screen2.CharacterScreen", "vacancyIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(CHOICE);
        Emulator.press(Emulator.FIRE);
        // These views are asserted right after the presses, with no wait between them.
        assertEquals(4, state());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, state());
        // a private message to the leader
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the message editor", () -> Emulator.displayable() instanceof TextBox);
        final TextBox box = (TextBox) Emulator.displayable();
        assertEquals("Вожак", box.getTitle());
        box.setString("Привет");
        // The editor's own sendCommand is fired through the display's commandAction, which is the
        // path a chosen command takes.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) Emulator.get("app.ui.MessageEditor", "sendCommand"), box);
        // Both conditions are polled together, so the wait ends only once the editor is gone and
        // no text is pending.
        Emulator.waitFor("the message sent", () -> !(Emulator.displayable() instanceof TextBox) && Emulator.get("app.ui.ContactsScreen", "pendingText") == null);
        // the archer made a leader, then expelled
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // Entry 1 of memberRanks, the archer's, must become 1 before the expulsion starts.
        Emulator.waitFor("the new rank", () -> ((byte[]) Emulator.get(ASSOC, "memberRanks"))[1] == 1);
        expelSelected();
        Emulator.waitFor("the archer expelled", () -> names(Emulator.get(ASSOC, "entries")).equals(Arrays.asList("Вожак", "Алекс")));
        Emulator.press(Emulator.SOFT_RIGHT);
        // a member's line on the association channel
        Emulator.waitForScreen(MENU);
        ChatTest.say(3, "associationChat", "Сбор в деревне", "Алекс: Сбор в деревне");
        closeMenu();
    }

    @Test
    public void j5_associationFundStoreAndNotices() {
        Play.walk(Emulator.RIGHT, 2);
        talk(Emulator.DOWN, 0);
        Emulator.waitForScreen("app.catalog.DigitPickerScreen");
        // The gold is read before the donation so the client and the server can each be checked
        // for exactly 100 less.
        final int gold = (Integer) Emulator.get("app.screen2.CharacterScreen", "gold");
        // The picker starts on the units digit: two Left presses reach the hundreds, and one Down
        // raises it to 1, giving 100.
        Emulator.press(Emulator.LEFT, 2);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("Вы пожертвовали 100 золотых", Play.dismissMessage());
        assertEquals(gold - 100, Emulator.get("app.screen2.CharacterScreen", "gold"));
        assertEquals(gold - 100, Peek.gold(server, "Алекс"));
        talk(Emulator.DOWN, 1);
        Emulator.waitFor("the store", () -> ASSOC.equals(Emulator.screenName()) && state() == 2);
        Emulator.press(Emulator.FIRE);
        assertEquals("Получено: Щит", Play.dismissMessage());
        // The shield arrives in inventory slot 3.
        assertEquals("Щит", String.valueOf(Emulator.field(((Object[]) Emulator.get("app.shop.InventoryScreen", "items"))[3], "name")));
        Emulator.press(Emulator.SOFT_LEFT);
        Play.waitForTheMap();
        talk(Emulator.DOWN, 2);
        // The third and fourth choices each open a text entry that type fills directly, with no
        // Fire first.
        Emulator.type("Север");
        assertEquals("Ассоциация теперь зовётся Север", Play.dismissMessage());
        talk(Emulator.DOWN, 3);
        Emulator.type("Сбор в полдень");
        assertEquals("Объявление изменено", Play.dismissMessage());
        Play.menu(0, 3);
        Emulator.waitFor("the members", () -> ASSOC.equals(Emulator.screenName()) && state() == 0);
        Emulator.press(Emulator.SOFT_LEFT);
        // Soft Left on the member list switches to the announcement, view 3.
        Emulator.waitFor("the announcement", () -> state() == 3);
        assertEquals("Сбор в полдень", Emulator.text(Emulator.get(ASSOC, "announcement")));
        Emulator.press(Emulator.SOFT_RIGHT);
        closeMenu();
    }

    /** Moves to the next member and expels it: its menu, the expel entry, the confirmation. */
    static void expelSelected() {
        // The cursor moves down one row, Fire opens that member's menu, three Down presses reach
        // the expel entry, and row 6 of the following list confirms.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.catalog.TextListScreen");
        Emulator.press(Emulator.DOWN, 6);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void k1_leaveAndJoinAgain() {
        // the own row, the last one, expelled: the shorter list to join follows
        Play.menu(0, 3);
        Emulator.waitFor("the members", () -> ASSOC.equals(Emulator.screenName()) && state() == 0);
        // After j4 the list is Вожак, Алекс, so the single Down in expelSelected lands on the
        // character's own row.
        expelSelected();
        Emulator.waitFor("the associations to join", () -> state() == 7);
        // Only the association renamed in j5 is offered to join.
        assertEquals(Arrays.asList("Север"), names(Emulator.get(ASSOC, "associations")));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the members", () -> state() == 0 && Emulator.get(ASSOC, "entries") != null);
        assertEquals(Arrays.asList("Вожак", "Алекс"), names(Emulator.get(ASSOC, "entries")));
        Emulator.press(Emulator.SOFT_RIGHT);
        closeMenu();
    }
}
