/*
 * Shows up to three character slots kept in static arrays that setCharacters fills, and draws them
 * each update as stacked panels with an avatar and a name. Up and down keys, or a tap on a row,
 * move the shared selected index. Action A on an empty slot opens role creation; on a filled slot
 * it stores the slot and opens a text prompt, and commandAction sends a delete packet only when
 * the typed text is "delete". Action B sends the selected slot index to the server, and action C
 * restores the parent screen.
 */
package app;

import app.catalog.MessageScreen;
import app.catalog.TextInputScreen;
import app.catalog.WaitScreen;

import app.io.PacketBuffer;

import account.AccountCommands;

import core.Avatar;
import core.GameScreen;
import core.ColoredText;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class CharacterListScreen extends GameScreen implements CommandListener {

    /**
     * Shared by the key handlers, pointer handler and update, and kept in the range 0 to 2 by the
     * wrap-around in onUpKey and onDownKey.
     */
    private static byte selectedIndex = 0;
    private static ColoredText[] characters = new ColoredText[3];
    private static byte[] characterRoles = new byte[3];
    private static CharacterListScreen instance = new CharacterListScreen();
    /**
     * Holds the slot chosen when the delete prompt opened, so commandAction sends that slot even
     * if the selection moves while the prompt is up.
     */
    private static byte pendingDeleteIndex = 0;

    public CharacterListScreen() {
    }

    /**
     * All slots are cleared first, so a shorter list leaves the rest empty, and names beyond three
     * are ignored. roles must be at least as long as the names copied. characterRoles is never
     * cleared, but it is only read for non-null slots.
     */
    public static void setCharacters(final ColoredText[] names, final byte[] roles) {
        for (int i = 0; i < characters.length; ++i) {
            characters[i] = null;
        }
        for (int i = 0; i < names.length && i < 3; ++i) {
            characters[i] = names[i];
            characterRoles[i] = roles[i];
        }
        // The screen to return to is remembered only when none is set yet, so calling this again
        // while the list is shown does not replace it.
        if (instance.getParent() == null) {
            instance.rememberCurrent();
        }
        instance.activate();
    }

    public static void refresh() {
        instance.activate();
    }

    public final void onUpKey() {
        if (getState() == 1) {
            return;
        }
        // The byte goes from 0 to -1 and is then wrapped to 2, the last slot.
        if (--selectedIndex < 0) {
            selectedIndex = 2;
        }
    }

    public final void onDownKey() {
        if (getState() == 2) {
            return;
        }
        if (++selectedIndex >= 3) {
            selectedIndex = 0;
        }
    }

    public final void onActionA() {
        if (characters[selectedIndex] == null) {
            RoleCreateScreen.show();
            return;
        }
        pendingDeleteIndex = selectedIndex;
        TextInputScreen.open("Удалить роль<" + characters[selectedIndex].getText() + ">Enter delete", 6, this);
    }

    public final void onActionC() {
        restoreParent();
    }

    public final void onActionB() {
        if (characters[selectedIndex] != null) {
            WaitScreen.begin("Подождите");
            // Packet 126 with second argument 2 carries the selected slot as one byte; an empty
            // slot sends nothing.
            final PacketBuffer writer = AccountCommands.beginPacket((byte) 126, 2);
            writer.writeByte(selectedIndex);
            AccountCommands.endPacket();
        }
    }

    public final void update() {
        drawPanelBlue(0, 0, screenWidth, screenHeight);
        drawPanelDark(5, 5, 230, 28);
        drawPanelDark(5, 37, 230, 242);
        drawShadowedText("Список персонажей", 10 + 100 + 10, 19 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);

        // y starts at 56 and steps by 76 while below 238, so rows sit at 56, 132 and 208 and i
        // runs over exactly 0, 1 and 2.
        int y = 18 + 18 + 20;
        int i = 0;
        while (y < 10 + 228) {
            if (selectedIndex == i) {
                drawPanelWhite(25 + 2, y + 2, 48, 52);
                if (characters[i] != null) {
                    Avatar.drawAnimated(characterRoles[i], 25 + 26, y + 8, true);
                    drawLabelColored(characters[i], 25 + 34 + 28, y + 10 + 18 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFFCC00);
                }
            } else {
                drawPanelGray(25 + 2, y + 2, 48, 52);
                if (characters[i] != null) {
                    Avatar.drawAnimated(characterRoles[i], 25 + 26, y + 8, false);
                    drawLabelColored(characters[i], 25 + 34 + 28, y + 10 + 18 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
                }
            }
            y += 18 + 54 + 4;
            ++i;
        }

        if (characters[selectedIndex] == null) {
            drawFooter("Создать", null, "Отмена");
        } else {
            drawFooter("Удалить", "Ввод", "Отмена");
        }
    }

    public final void onPointerPressed(final int x, final int y) {
        final int top = 18 + 18 + 20;
        final int localY = y - top;
        if (localY >= 0) {
            // Rows are measured from the same top of 56, and only taps with x from 25 to 75
            // select. For example, y = 140 gives localY 84 and index 84 / 72 = 1.
            final int index = localY / (18 + 54);
            if (x >= 25 && x <= 25 + 50 && index < 3) {
                selectedIndex = (byte) index;
            }
        }
        // The touch is always passed on, whether or not it hit a slot.
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(final int x, final int y) {
        handleTouchRelease(x, y);
    }

    public final void commandAction(final Command cmd, final Displayable can) {
        // Any text other than exactly "delete" only queues an error message, and no packet is
        // sent.
        if (TextInputScreen.getText().equals("delete")) {
            WaitScreen.begin("Подождите");
            final PacketBuffer writer = AccountCommands.beginPacket((byte) 126, 3);
            writer.writeByte(pendingDeleteIndex);
            AccountCommands.endPacket();
        } else {
            MessageScreen.enqueue(new ColoredText("Ошибки данных введенной роли, нельзя удалить"));
        }
    }
}
