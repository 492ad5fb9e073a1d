/*
 * Lets the player pick one of six roles laid out as a two-row, three-column grid and then name it.
 * selectedRole stays between 0 and 5. Left and right step through all six and wrap, while up and
 * down jump to the other row. Action B stores the role and opens a name prompt. commandAction then
 * sends the name and role to the server and shows a wait screen. Action C goes back to the
 * character list.
 */
package app;

import app.catalog.TextInputScreen;
import app.catalog.WaitScreen;

import app.io.PacketBuffer;

import account.AccountCommands;

import core.Avatar;
import core.GameScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class RoleCreateScreen extends GameScreen implements CommandListener {

    /**
     * The single shared screen. The selection fields are per instance, so they keep their value
     * between visits.
     */
    private static RoleCreateScreen instance = new RoleCreateScreen();
    private byte selectedRole = 0;
    private byte pendingRole = 0;

    public RoleCreateScreen() {
    }

    public static void show() {
        instance.rememberCurrent();
        instance.activate();
    }

    public final void onLeftKey() {
        if (getState() == 3) {
            return;
        }
        --selectedRole;
        if (selectedRole < 0) {
            selectedRole = 5;
        }
    }

    public final void onRightKey() {
        if (getState() == 4) {
            return;
        }
        ++selectedRole;
        if (selectedRole > 5) {
            selectedRole = 0;
        }
    }

    public final void onUpKey() {
        if (getState() == 1) {
            return;
        }
        // With only two rows, up and down both swap rows by adding or subtracting 3. For example,
        // 1 becomes 4 and 4 becomes 1.
        if (selectedRole < 3) {
            selectedRole += 3;
        } else {
            selectedRole -= 3;
        }
    }

    public final void onDownKey() {
        if (getState() == 2) {
            return;
        }
        if (selectedRole < 3) {
            selectedRole += 3;
        } else {
            selectedRole -= 3;
        }
    }

    public final void onActionC() {
        CharacterListScreen.refresh();
    }

    public final void onActionB() {
        // The role is captured here so that the one sent is the role chosen when the prompt
        // opened.
        pendingRole = selectedRole;
        TextInputScreen.open("Имя роли:", 5, this);
    }

    public final void update() {
        drawPanelBlue(0, 0, screenWidth, screenHeight);
        drawPanelDark(5, 5, 230, 28);
        drawPanelDark(5, 37, 230, 242);
        drawShadowedText("Создать роль", 10 + 100 + 10, 19 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);

        // index counts cells row by row, so it matches selectedRole. Each cell starts at x 28 +
        // col * 66 and y 87 + row * 76; for example, col 2, row 1 gives (160, 163).
        int index = 0;
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 3; ++col) {
                if (index == selectedRole) {
                    drawPanelWhite(20 + 8 + col * 66, 87 + row * 76, 52, 56);
                    Avatar.drawAnimated(index, 2 + 9 + col * 66 + 43, 115 + row * 76 - 20, true);
                } else {
                    drawPanelGray(20 + 8 + col * 66, 87 + row * 76, 52, 56);
                    Avatar.drawAnimated(index, col * 66 + 43 + 9 + 2, 115 + row * 76 - 20, false);
                }
                ++index;
            }
        }

        drawFooter(null, "Выбрать", "Отмена");
    }

    public final void commandAction(final Command cmd, final Displayable can) {
        final String name = TextInputScreen.getText();
        // Packet 126 with second argument 1 carries the name as UTF-16 followed by the role as one
        // byte, in that order.
        final PacketBuffer writer = AccountCommands.beginPacket((byte) 126, 1);
        writer.writeUtf16(name);
        writer.writeByte(pendingRole);
        AccountCommands.endPacket();
        WaitScreen.begin("Подождите");
    }

    public final void onPointerPressed(final int x, final int y) {
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 3; ++col) {
                if (x >= 20 + 8 + col * 66 && x <= 20 + 8 + col * 66 + 52
                        && y >= 87 + row * 76 && y <= 87 + row * 76 + 56) {
                    // Returns early, so a tap inside a cell never reaches handleTouchPress.
                    selectedRole = (byte) (row * 3 + col);
                    return;
                }
            }
        }
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(final int x, final int y) {
        handleTouchRelease(x, y);
    }
}
