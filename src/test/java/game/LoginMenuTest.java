package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.GameServer;

/** The login menu's forms: register, change and recover the password, and the web site row. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginMenuTest {
    private static GameServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new GameServer().start();
        Emulator.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Types the form's rows from the top; null leaves a row as it is. */
    static void fill(final String... values) {
        for (int row = 0; row < values.length; row++) {
            if (values[row] != null) {
                Emulator.press(Emulator.FIRE);
                Emulator.type(values[row]);
            }
            Emulator.press(Emulator.DOWN);
        }
    }

    static void logIn(final String account, final String password) {
        Emulator.press(Emulator.FIRE);
        WayInTest.waitForLoginState(1);
        Emulator.press(Emulator.FIRE);
        WayInTest.waitForLoginState(2);
        fill(account, password);
        Emulator.press(Emulator.SOFT_LEFT);
    }

    @Test
    public void j1_register() throws Exception {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        WayInTest.waitForLoginState(3);
        fill("newbie", "pass1", "pass2", "cd");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Номер ака, пароль и код безопасн. не может быть менее 3 симв.", WayInTest.dismissMessage());
        Emulator.press(Emulator.UP, 3);
        fill("demo", null, null, "code1");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Пароль и подтверждение несовместимы", WayInTest.dismissMessage());
        Emulator.press(Emulator.UP, 3);
        fill(null, null, "pass1");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Такой аккаунт уже есть", WayInTest.dismissMessage());
        Emulator.press(Emulator.UP, 3);
        fill("newbie");
        Emulator.press(Emulator.SOFT_LEFT);
        WayInTest.waitForLoginState(1);
        RecordStore.openRecordStore("regMark", false).closeRecordStore();
        Emulator.press(Emulator.FIRE);
        WayInTest.waitForLoginState(2);
        assertEquals("newbie", ((String[]) Emulator.field(WayInTest.login(), "inputValues"))[0]);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen("app.CharacterListScreen");
        assertEquals(null, WayInTest.characters()[0]);
        Emulator.press(Emulator.SOFT_RIGHT);
        WayInTest.waitForLoginState(2);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        WayInTest.waitForLoginState(0);
    }

    @Test
    public void j2_changePassword() {
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        WayInTest.waitForLoginState(6);
        Emulator.press(Emulator.FIRE);
        WayInTest.waitForLoginState(4);
        fill("demo", "wrong1", "newpw1", "newpw1");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Неверный аккаунт или пароль", WayInTest.dismissMessage());
        Emulator.press(Emulator.UP, 3);
        fill(null, "demo123");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Пароль изменён", WayInTest.dismissMessage());
        Emulator.press(Emulator.SOFT_RIGHT);
        WayInTest.waitForLoginState(0);
        Emulator.press(Emulator.UP, 2);
        logIn("demo", "newpw1");
        Emulator.waitForScreen("app.CharacterListScreen");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        WayInTest.waitForLoginState(0);
    }

    @Test
    public void j3_recoverPassword() {
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        WayInTest.waitForLoginState(5);
        fill("demo", "nokey", "again1", "again1");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Неверный аккаунт или код безопасности", WayInTest.dismissMessage());
        Emulator.press(Emulator.UP, 3);
        fill(null, "key");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Пароль изменён", WayInTest.dismissMessage());
        Emulator.press(Emulator.SOFT_RIGHT);
        WayInTest.waitForLoginState(0);
        Emulator.press(Emulator.UP, 2);
        logIn("demo", "again1");
        Emulator.waitForScreen("app.CharacterListScreen");
    }

    @Test
    public void j4_webSite() {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        WayInTest.waitForLoginState(0);
        Emulator.press(Emulator.DOWN, 4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForTheEnd();
        assertEquals("http://site.example/translated/spirit_speaker.html", Emulator.platformRequests.get(0));
    }
}
