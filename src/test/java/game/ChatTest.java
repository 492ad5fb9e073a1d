/*
 * Drives the emulated game through chat scenarios while a second player, on a raw socket opened by
 * enter(), sends packets to the game and reads what it sends back. JUnit runs the tests in name
 * order, and they share state: the static connection opened in j1 and reopened in j4, the unread
 * inbox count, and the friend list that later tests rely on. Each test ends back on the game
 * screen, where the next one starts. Menus are driven with key presses, the message editor by
 * firing its commands directly, and chat tabs, text layouts and friends are read by reflection
 * through Emulator.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import stub.Peek;

/** Chat channels, smileys, private messages, friends and the nearby players' chat, with Мира as a second player. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest extends InWorld {
    /**
     * The second player's connection, shared by every test; j4 closes and replaces it to take the
     * player offline and back.
     */
    private static RawClient mira;

    @AfterClass
    public static void close() throws Exception {
        // It is still null if j1 failed before enter() returned.
        if (mira != null) {
            mira.close();
        }
    }

    /** Мира comes into the game on a second connection. */
    static RawClient enter() throws IOException {
        // Each send waits for its answer before the next: a login (126,0) with name and password
        // as UTF-8, then (126,2) with a zero byte, which must be followed by (0,6) before the
        // player counts as in the world.
        final RawClient client = new RawClient(24050);
        client.send(new RawClient.Out(126, 0).utf8("mira").utf8("mira123"));
        client.expect(126, 0);
        client.send(new RawClient.Out(126, 2).b(0));
        client.expect(0, 6);
        return client;
    }

    /** A private message (1,3) Мира gets: the sender's name and the text. */
    static String whisper() throws IOException {
        final DataInputStream in = mira.expect(1, 3);
        // The int before the name and the short between name and text are skipped, so only the two
        // strings reach the result.
        in.readInt();
        final String name = msg(in);
        in.readShort();
        return name + ": " + msg(in);
    }

    /**
     * The leading byte is skipped, and the short is a length in bytes of big-endian UTF-16; for
     * example, 8 gives 4 chars.
     */
    static String msg(final DataInputStream in) throws IOException {
        in.readByte();
        final char[] chars = new char[in.readShort() / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = in.readChar();
        }
        return new String(chars);
    }

    /** Main menu → "Чат" → a row of its list. */
    static void chat(final int row) {
        // Already on the main menu, the left soft key would do something else, so it is pressed
        // only from another screen.
        if (!"app.menu.MainMenu".equals(Emulator.screenName())) {
            Emulator.press(Emulator.SOFT_LEFT);
            Emulator.waitForScreen("app.menu.MainMenu");
        }
        // Moves from the current selection to the fourth entry: with selectedIndex 1, DOWN is
        // pressed twice, and with 3, not at all.
        Emulator.press(Emulator.DOWN, 3 - (Integer) Emulator.get("app.menu.MainMenu", "selectedIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen("app.catalog.ChoiceScreen");
        Emulator.press(Emulator.DOWN, row);
        Emulator.press(Emulator.FIRE);
    }

    static TextBox editor() {
        Emulator.waitFor("the message editor", () -> Emulator.displayable() instanceof TextBox);
        return (TextBox) Emulator.displayable();
    }

    static void command(final String name) {
        // The Command stored in MessageEditor's static field is fired on the current TextBox, as a
        // soft-key menu choice would fire it; the pause lets the game handle it before the next
        // step.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) Emulator.get("app.ui.MessageEditor", name), editor());
        Emulator.sleep(300);
    }

    static void write(final String text) {
        editor().setString(text);
        command("sendCommand");
    }

    static Object section(final String name) {
        return Emulator.get("app.screen2.CharacterScreen", name);
    }

    /** The newest line of a chat tab: the speaker's name and the text. */
    static String newest(final String name) {
        final Object tab = section(name);
        // senders and texts are parallel arrays, and head indexes the newest entry in both.
        final int head = (Integer) Emulator.field(tab, "head");
        final Object entry = ((Object[]) Emulator.field(tab, "senders"))[head];
        // Emulator.text drops emoticons, so a line holding a smiley reads without it.
        return Emulator.field(entry, "name") + ": " + Emulator.text(((Object[]) Emulator.field(tab, "texts"))[head]);
    }

    /** Fire in a tab, a line written, it comes back in the tab, and the right soft key leaves. */
    static void say(final int row, final String name, final String text, final String shown) {
        chat(row);
        // The tab is found by identity: the current screen must be the very object held in that
        // CharacterScreen field.
        Emulator.waitFor(name, () -> Emulator.screen() == section(name));
        Emulator.press(Emulator.FIRE);
        write(text);
        Emulator.waitFor("the line in " + name, () -> shown.equals(newest(name)));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.MainMenu");
    }

    static int unread() {
        return (Integer) Emulator.field(section("inbox"), "count");
    }

    /** The emoticons in a text layout. */
    static java.util.List<Object> icons(final Object layout) {
        final java.util.List<Object> icons = new java.util.ArrayList<Object>();
        // A line's content is an Integer for an emoticon and a char array for text, so only
        // Integer contents are collected.
        for (Object line = Emulator.field(layout, "firstLine"); line != null; line = Emulator.field(line, "next")) {
            if (Emulator.field(line, "content") instanceof Integer) {
                icons.add(Emulator.field(line, "content"));
            }
        }
        return icons;
    }

    /** The rows a text layout draws: a row ends at a wrapped line or the last one. */
    static int rows(final Object layout) {
        int rows = 0;
        for (Object line = Emulator.field(layout, "firstLine"); line != null; line = Emulator.field(line, "next")) {
            // Two lines with the first wrapped give 2 rows, while two lines without a wrap give 1.
            if ((Boolean) Emulator.field(line, "wrapped") || Emulator.field(line, "next") == null) {
                rows++;
            }
        }
        return rows;
    }

    static String friend(final int slot) {
        final Object entry = ((Object[]) Emulator.get("app.ui.FriendList", "friends"))[slot];
        // An empty slot gives null rather than the string "null".
        return entry == null ? null : String.valueOf(Emulator.field(entry, "name"));
    }

    @Test
    public void j1_channels() throws Exception {
        // Opened first because every later test talks to this player.
        mira = enter();
        say(1, "localChat", "Всем привет", "Алекс: Всем привет");
        // A line in the local chat also appears in the speech bubble over the player.
        assertTrue(Emulator.text(Emulator.field(Emulator.field(Play.player(), "bubble"), "text")).equals("Всем привет"));
        say(2, "worldChat", "Кто в лесу?", "Алекс: Кто в лесу?");
        // (1,2) is a private message to the named player, with both strings in UTF-16.
        mira.send(new RawClient.Out(1, 2).utf16("Алекс").utf16("Как дела?"));
        Emulator.waitFor("Мира's message", () -> "Мира: Как дела?".equals(newest("privateChat")));
        say(4, "privateChat", "Хорошо", "Алекс: Хорошо");
        assertEquals("Алекс: Хорошо", whisper());
        // The GM tab prefixes the echoed line with "GM: ".
        say(5, "gmChat", "Помогите", "GM: Алекс: Помогите");
        // say() stops on the main menu, and this press returns to the game screen.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.GameScreen");
    }

    @Test
    public void j2_smileys() {
        chat(1);
        Emulator.press(Emulator.FIRE);
        editor().setString("Смотри ");
        // The picker opens over the editor; two RIGHT presses move to smiley 2, which is inserted
        // as "#2" after the existing text.
        command("insertSmileyCommand");
        Emulator.waitForScreen("app.ui.SmileyPicker");
        Emulator.press(Emulator.RIGHT, 2);
        Emulator.press(Emulator.FIRE);
        assertEquals("Смотри #2", editor().getString());
        command("sendCommand");
        Emulator.waitFor("the smiley in the tab", () -> "Алекс: Смотри ".equals(newest("localChat")));
        final Object tab = section("localChat");
        // The same emoticon index 2 must appear in both the tab's newest layout and the bubble.
        assertEquals(java.util.Arrays.asList(2), icons(((Object[]) Emulator.field(tab, "texts"))[(Integer) Emulator.field(tab, "head")]));
        assertEquals(java.util.Arrays.asList(2), icons(Emulator.field(Emulator.field(Play.player(), "bubble"), "text")));
        // a line break right after a smiley ends the smiley's row
        Emulator.press(Emulator.FIRE);
        // The newest entry is read again after the wait because the tab has moved on to this line.
        write("#2\nДа");
        Emulator.waitFor("the second smiley line", () -> "Алекс: Да".equals(newest("localChat")));
        final Object layout = ((Object[]) Emulator.field(tab, "texts"))[(Integer) Emulator.field(tab, "head")];
        assertEquals(2, Emulator.field(layout, "lineCount"));
        assertEquals(2, rows(layout));
        // The first press leaves the tab, and the second leaves the main menu.
        Emulator.press(Emulator.SOFT_RIGHT, 2);
        Emulator.waitForScreen("app.menu.GameScreen");
    }

    @Test
    public void j3_privateMessages() throws Exception {
        // The count is taken relative to what earlier tests left in the inbox.
        final int before = unread();
        mira.send(new RawClient.Out(1, 2).utf16("Алекс").utf16("Ты тут?"));
        Emulator.waitFor("the unread count", () -> unread() == before + 1);
        // From the game screen, the right soft key opens the inbox; FIRE on its selected message
        // opens a reply addressed to the sender.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.ui.ChatScreen");
        Emulator.press(Emulator.FIRE);
        assertEquals("Мира", editor().getTitle());
        write("Тут");
        assertEquals("Алекс: Тут", whisper());
        // the inbox holds 16: the next one is refused with the sender's id
        for (int i = unread(); i <= 16; i++) {
            mira.send(new RawClient.Out(1, 2).utf16("Алекс").utf16("№" + i));
        }
        assertEquals("У игрока Алекс нет места для сообщений", msg(mira.expect(1, 0)));
        assertEquals(16, unread());
        // Each press removes one message, so 15 leave one.
        Emulator.press(Emulator.SOFT_LEFT, 15);
        assertEquals(1, unread());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.GameScreen");
        // Leaving the inbox clears the last message from the count.
        assertEquals(0, unread());
    }

    @Test
    public void j4_friends() throws Exception {
        chat(0);
        Emulator.waitForScreen("app.ui.FriendList");
        // the wanderer, online in the record, is in front; Мира came in later (1,5)
        assertEquals("Странник", friend(0));
        assertEquals("Мира", friend(1));
        // Once offline, a friend moves from the front slots to slot 64, and moves back on the next
        // login.
        mira.close();
        Emulator.waitFor("Мира offline", () -> friend(1) == null && "Мира".equals(friend(64)));
        mira = enter();
        Emulator.waitFor("Мира online", () -> "Мира".equals(friend(1)) && friend(64) == null);
        // delete, after the confirmation
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // The deletion is checked on the server through Peek, and then in the client's list.
        Emulator.waitFor("Мира deleted", () -> !Peek.friends(server, "Алекс").contains("Мира"));
        assertNull(friend(1));
        // an unknown name
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.type("Никто");
        assertEquals("Игрок Никто не найден", Play.dismissMessage());
        // a message to the wanderer, who answers
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals("Странник", editor().getTitle());
        write("Где ты?");
        // The answer counts as unread, and its text quotes the line that was sent.
        Emulator.waitFor("the answer", () -> unread() == 1);
        assertEquals("Странник: Вы пишете: Где ты?", newest("privateChat"));
        Emulator.press(Emulator.SOFT_RIGHT, 2);
        Emulator.waitForScreen("app.menu.GameScreen");
    }

    @Test
    public void j5_nearbyPlayers() throws Exception {
        // Play.nearby selects that player in the nearby list; FIRE then opens a message editor to
        // that player.
        Play.nearby("Мира");
        Emulator.press(Emulator.FIRE);
        write("Привет, соседка");
        assertEquals("Алекс: Привет, соседка", whisper());
        // The third entry of the player's menu adds the player as a friend, which is checked in
        // the message, on the server and in slot 1.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        assertEquals("Мира теперь в друзьях", Play.dismissMessage());
        assertTrue(Peek.friends(server, "Алекс").contains("Мира"));
        assertEquals("Мира", friend(1));
        // No wait screen may be left open after the friend is added.
        assertSame(null, Emulator.call("app.catalog.WaitScreen", "current"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen("app.menu.GameScreen");
    }
}
