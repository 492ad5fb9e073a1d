/*
 * Drives the emulated login menu through its register, change-password, recover-password and web
 * site rows, pressing keys and checking each message shown. JUnit runs the methods in name order,
 * and each starts where the one before left the screen, so j4 first backs out of the character
 * list that j3 reached. Play.waitForLoginState waits for a numbered login form: 0 is the menu, 1
 * and 2 the forms after the start row, 3 registration, 4 change, 5 recovery and 6 the password
 * submenu, as these calls use them.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The login menu's forms: register, change and recover the password, and the web site row. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginMenuTest extends AtLogin {

    @Test
    public void j1_register() throws Exception {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(3);
        // The security code "cd" has only two characters, so the length check refuses the form
        // before any other rule.
        Play.fill("newbie", "pass1", "pass2", "cd");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Номер ака, пароль и код безопасн. не может быть менее 3 симв.", Play.dismissMessage());
        // Three UP presses bring the cursor back to the first field, and null leaves a field as
        // typed, so pass1 and pass2 still differ and the mismatch message comes next.
        Emulator.press(Emulator.UP, 3);
        Play.fill("demo", null, null, "code1");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Пароль и подтверждение несовместимы", Play.dismissMessage());
        Emulator.press(Emulator.UP, 3);
        Play.fill(null, null, "pass1");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Такой аккаунт уже есть", Play.dismissMessage());
        Emulator.press(Emulator.UP, 3);
        // With the confirmation matched, only the name is refused because "demo" exists; the
        // unused "newbie" lets registration go through to state 1.
        Play.fill("newbie");
        Emulator.press(Emulator.SOFT_LEFT);
        Play.waitForLoginState(1);
        // Opening with createIfNecessary false throws if the store is absent, so this line alone
        // checks that registration wrote it.
        RecordStore.openRecordStore("regMark", false).closeRecordStore();
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(2);
        // The next form's account field is prefilled from the registration.
        assertEquals("newbie", ((String[]) Emulator.field(Play.login(), "inputValues"))[0]);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen("app.CharacterListScreen");
        // A new account has no characters, so its first slot is empty.
        assertEquals(null, Play.characters()[0]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Play.waitForLoginState(2);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Play.waitForLoginState(0);
        // a refused registration, then start: the remembered account is still newbie
        Play.moveTo(Play.login(), "selectedRow", 1);
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(3);
        Play.fill("demo", "pass1", "pass1", "code1");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Такой аккаунт уже есть", Play.dismissMessage());
        Emulator.press(Emulator.SOFT_RIGHT);
        Play.waitForLoginState(0);
        // Back on the start row, the prefilled account must still be newbie and not the refused
        // demo.
        Play.moveTo(Play.login(), "selectedRow", 0);
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(1);
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(2);
        assertEquals("newbie", ((String[]) Emulator.field(Play.login(), "inputValues"))[0]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Play.waitForLoginState(0);
    }

    @Test
    public void j2_changePassword() {
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(6);
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(4);
        // "wrong1" is not the old password, so the change is refused with the bad account or
        // password message.
        Play.fill("demo", "wrong1", "newpw1", "newpw1");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Неверный аккаунт или пароль", Play.dismissMessage());
        Emulator.press(Emulator.UP, 3);
        // Only the old-password field is retyped; the correct one lets the change through, and the
        // login below proves newpw1 works.
        Play.fill(null, "demo123");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Пароль изменён", Play.dismissMessage());
        Emulator.press(Emulator.SOFT_RIGHT);
        Play.waitForLoginState(0);
        // Two UP presses return the cursor from the password row to the top row before logging in.
        Emulator.press(Emulator.UP, 2);
        Play.logIn("demo", "newpw1");
        Emulator.waitForScreen("app.CharacterListScreen");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Play.waitForLoginState(0);
    }

    @Test
    public void j3_recoverPassword() {
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        // The second entry of the password submenu opens the recovery form, which checks a
        // security code in place of the old password.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Play.waitForLoginState(5);
        Play.fill("demo", "nokey", "again1", "again1");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Неверный аккаунт или код безопасности", Play.dismissMessage());
        Emulator.press(Emulator.UP, 3);
        Play.fill(null, "key");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("Пароль изменён", Play.dismissMessage());
        Emulator.press(Emulator.SOFT_RIGHT);
        Play.waitForLoginState(0);
        Emulator.press(Emulator.UP, 2);
        // j4 starts from the character list this login reaches.
        Play.logIn("demo", "again1");
        Emulator.waitForScreen("app.CharacterListScreen");
    }

    @Test
    public void j4_webSite() {
        // Three right soft keys lead from the character list back to the login menu.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Play.waitForLoginState(0);
        Emulator.press(Emulator.DOWN, 4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForTheEnd();
        // The fifth row ends the MIDlet after exactly one platform request, the site's address.
        assertEquals("http://site.example/translated/spirit_speaker.html", Emulator.platformRequests.get(0));
    }
}
