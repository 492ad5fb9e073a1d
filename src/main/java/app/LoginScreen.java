/*
 * Drives the pre-game account flow as one screen whose integer screenState picks what update draws
 * and how keys, touches and soft keys act: 0 main menu, 1 server list, 2 login, 3 registration, 4
 * password change, 5 recovery, 6 choice between 4 and 5, and 7 connection type. Text typed into
 * the form fields comes back through commandAction and is stored in inputValues at the selected
 * row, which onActionA later validates and sends as packets through AccountCommands.
 * loadServerList fills the three parallel server arrays from a PacketBuffer. Saved credentials, a
 * registration marker and the connection type persist in record stores named "accounts", "regMark"
 * and "connectType".
 */
package app;

import app.catalog.MessageScreen;
import app.catalog.TextInputScreen;
import app.catalog.WaitScreen;

import app.io.NetworkManager;
import app.io.PacketBuffer;

import account.AccountCommands;

import core.ColoredText;
import core.GameGraphics;
import core.GameMIDlet;
import core.GameScreen;
import core.MainCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Also acts as the listener passed to TextInputScreen.open, so the finished text arrives in
 * commandAction while selectedRow still names the field being edited.
 */
public final class LoginScreen extends GameScreen implements CommandListener {
    /**
     * Number of server rows the list scrolls by before the first visible row moves, for example
     * 220 / (16 + 4) = 11 with a 16-pixel font; it is computed once at class load from the font
     * height at that time.
     */
    private static int rowsPerPage = 220 / (getFontHeight() + 4);

    /**
     * The three label arrays are drawn in order for rows 0 to 3 of the registration, change and
     * recovery forms; their order must match the inputValues indices that onActionA reads for each
     * form.
     */
    private static final String[] registerFieldLabels = {
        "\u0423\u0447\u0435\u0442. \u0437\u0430\u043f\u0438\u0441\u044c", "\u041f\u0430\u0440\u043e\u043b\u044c", "\u0412\u0432\u043e\u0434", "\u0421\u0435\u043a\u0440\u0435\u0442. \u043a\u043e\u0434"
    };

    private static final String[] changePasswordFieldLabels = {
        "\u0423\u0447\u0435\u0442. \u0437\u0430\u043f\u0438\u0441\u044c", "\u041f\u0430\u0440\u043e\u043b\u044c", "\u041d\u043e\u0432. \u043f\u0430\u0440\u043e\u043b\u044c", "\u0412\u0432\u043e\u0434"
    };

    private static final String[] recoverFieldLabels = {
        "\u0423\u0447\u0435\u0442. \u0437\u0430\u043f\u0438\u0441\u044c", "\u0421\u0435\u043a\u0440\u0435\u0442. \u043a\u043e\u0434", "\u041d\u043e\u0432. \u043f\u0430\u0440\u043e\u043b\u044c", "\u0412\u0432\u043e\u0434"
    };

    private Image backgroundImage;
    private Image titleImage;
    private Image buttonImage;
    private Image pointerImage;

    /**
     * Cursor row on the current screen; key, touch and soft-key handlers reset it to 0 on most
     * screen changes, and commandAction uses it as the index into inputValues.
     */
    private int selectedRow = 0;
    /**
     * Selects the screen drawn and handled, from 0 to 7; values outside that range draw nothing
     * and ignore most input.
     */
    private int screenState;
    /**
     * Parallel arrays indexed by server row, all sized by the count read in loadServerList; they
     * stay null until a list has been loaded.
     */
    private String[] serverNames;
    private String[] serverAddresses;
    private int[] serverPlayerCounts;
    /**
     * Address of the server picked in the list, used by the login request in onActionA.
     */
    private String currentServerAddress;
    /**
     * 0 means the remember box is ticked (green square drawn) and the login credentials are
     * written to the "accounts" store; 1 means the box is empty and no credentials are written.
     */
    private int forgetAccount;
    /**
     * Field values typed by the user; the screens here read only indices 0 to 3, and a slot stays
     * null until something is entered.
     */
    private String[] inputValues = new String[6];

    /**
     * Account-server endpoint for registration, password change, recovery and the server-list
     * request; connectionType 1 selects the first endpoint and any other value the second.
     */
    private static String getServerAddress() {
        if (NetworkManager.connectionType == 1) {
            return "games.example:24041";
        }
        return "games.example:24040";
    }

    /**
     * Images load in order, so if one fails the later image fields stay null and
     * NetworkManager.disconnect is skipped, because the catch only prints the trace.
     */
    public LoginScreen() {
        try {
            titleImage = Image.createImage("/title.png");
            backgroundImage = Image.createImage("/back.png");
            buttonImage = Image.createImage("/button.png");
            pointerImage = Image.createImage("/point.png");
            NetworkManager.disconnect();
            selectedRow = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a new LoginScreen first, then overrides NetworkManager.connectionType with the byte
     * saved by onActionC in record 1 of "connectType"; if the store is missing or unreadable the
     * current type is kept.
     */
    public static void initConnectType() {
        new LoginScreen().activate();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("connectType", false);
            byte[] data = store.getRecord(1);
            NetworkManager.connectionType = data[0];
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            // Closes the store on the failure path; if the open itself failed, store is still null
            // and the inner catch swallows that failure.
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads an int count and then, per server, a name string, an address string and an int player
     * count, in that exact order; a wrong field order would shift every later read.
     */
    public final void loadServerList(PacketBuffer buffer) {
        int count = buffer.readInt();
        serverNames = new String[count];
        serverAddresses = new String[count];
        serverPlayerCounts = new int[count];
        for (int i = 0; i < count; i++) {
            serverNames[i] = buffer.readUtf8();
            serverAddresses[i] = buffer.readUtf8();
            serverPlayerCounts[i] = buffer.readInt();
        }
        // Switching to the list and resetting the cursor after the arrays are filled keeps
        // selectedRow a valid index for the new arrays.
        screenState = 1;
        activate();
        selectedRow = 0;
        // registrationPending is set by a registration request in onActionA, so after registration
        // the typed credentials replace the saved ones in the "accounts" store.
        if (GameMIDlet.registrationPending) {
            GameMIDlet.registrationPending = false;
            try {
                RecordStore.deleteRecordStore("accounts");
            } catch (Exception ignored) {
            }
            try {
                // Creating "regMark" makes later registrations on this device send flag 0 instead
                // of 2, because onActionA sends 2 only when this store cannot be opened.
                RecordStore.openRecordStore("regMark", true).closeRecordStore();
                // Record 1 receives the username and record 2 the password; onActionB reads them
                // back by those record numbers.
                RecordStore accounts = RecordStore.openRecordStore("accounts", true);
                byte[] loginData = inputValues[0].getBytes("UTF-8");
                accounts.addRecord(loginData, 0, loginData.length);
                byte[] passwordData = inputValues[1].getBytes("UTF-8");
                accounts.addRecord(passwordData, 0, passwordData.length);
                accounts.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Both form openers clear every input slot so values from an earlier form never carry over;
     * they differ only in the target state, 4 or 5.
     */
    private void openChangePasswordForm() {
        for (int i = 0; i < inputValues.length; i++) {
            inputValues[i] = null;
        }
        screenState = 4;
        selectedRow = 0;
    }

    private void openRecoverForm() {
        for (int i = 0; i < inputValues.length; i++) {
            inputValues[i] = null;
        }
        screenState = 5;
        selectedRow = 0;
    }

    /**
     * Draws one frame of the current screen using fixed pixel coordinates; the touch handlers
     * below test the same rectangles, so moving a panel here needs the matching change in
     * onPointerPressed and onPointerReleased.
     */
    public final void update() {
        // update method renders the current screen UI based on screenState
        if (screenState == 0) {
            // Screen state 0: Main menu
            // Draws background, title, the button image and two selection pointers
            drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawImage(titleImage, 13, 14, Graphics.TOP | Graphics.LEFT);
            drawImage(buttonImage, 65, 140, Graphics.TOP | Graphics.LEFT);
            // The two pointers sit 23 pixels apart per row starting at y 137, so row 2 draws at
            // 137 + 46 = 183; the right one is the mirrored copy of the same image.
            drawImageRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), Sprite.TRANS_NONE, 61, selectedRow * 23 + 137, Graphics.TOP | Graphics.RIGHT);
            drawImageRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), Sprite.TRANS_MIRROR, 179, selectedRow * 23 + 137, Graphics.TOP | Graphics.LEFT);
        } else if (screenState == 1) {
            // Screen state 1: Server list selection
            // Displays list of available servers with player count bars
            // Selected item is highlighted with a green bar and yellow text
            // Player counts shown as small bars next to server name
            drawPanelBlue(0, 0, screenWidth, screenHeight);
            drawPanelDark(5, 5, 230, 28);
            drawPanelDark(5, 37, 230, 242);
            drawShadowedText("\u0421\u043f\u0438\u0441\u043e\u043a \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u0432", 120, 19 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
            int currentServerRow;
            // First visible row is selectedRow minus rowsPerPage, floored at 0; with rowsPerPage
            // 11 and selectedRow 14 the list starts at row 3.
            if ((currentServerRow = selectedRow - rowsPerPage) < 0) {
                currentServerRow = 0;
            }
            // Rows advance by font height plus 2 and stop at the end of the list or when the next
            // row would pass y 278 minus the font height; currentServerRow is left at the first
            // row not drawn.
            for (int rowY = 50; currentServerRow < serverNames.length && rowY < 278 - getFontHeight(); rowY += getFontHeight() + 2, currentServerRow++) {
                if (selectedRow == currentServerRow) {
                    fillRect(25, rowY + (getFontHeight() - 5) / 2, 190, 5, 65280);
                    drawShadowedText(serverNames[currentServerRow], 40, rowY, Graphics.TOP | Graphics.LEFT, 16776960);
                } else {
                    drawShadowedText(serverNames[currentServerRow], 40, rowY, Graphics.TOP | Graphics.LEFT, 16777215);
                }
                // Centres a 14-pixel bar box on the text row; each player unit adds a 3-pixel bar
                // at a 4-pixel pitch from x 175, so 10 units fill x 175 to 214 inside the 41-pixel
                // black box.
                int barsY = rowY + (getFontHeight() - 14) / 2;
                fillRect(174, barsY, 41, 14, 0);
                for (int columnIndex = 0; columnIndex < serverPlayerCounts[currentServerRow]; columnIndex++) {
                    drawFramedRect(175 + (columnIndex << 2), barsY + 1, 3, 12, 1, 16711680, 16777215);
                }
            }
            // The up arrow appears once the window has scrolled, that is when rows above the first
            // drawn one exist.
            if (selectedRow - rowsPerPage > 0) {
                drawUpArrow(81, 32);
            }
            // If the loop stopped on height before the end of the list, more rows remain below and
            // the down arrow is shown.
            if (currentServerRow < serverNames.length) {
                drawDownArrow(81, 172);
            }
            drawFooter(null, "\u0412\u044b\u0431\u0440\u0430\u0442\u044c", "\u041e\u0442\u043c\u0435\u043d\u0430");
        } else if (screenState == 2) {
            // Screen state 2: Account login with credentials input
            // Username field at Y=116, Password at Y=159, Remember checkbox at Y=201
            // Dark input rectangle for username, password displayed as asterisks
            // Green box in the remember checkbox when checked
            drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawImage(titleImage, 16, 7, Graphics.TOP | Graphics.LEFT);
            drawPanelBlue(10, 116, 220, 32);
            drawPanelDark(90, 119, 135, 26);
            drawShadowedText("\u0423\u0447\u0435\u0442. \u0437\u0430\u043f\u0438\u0441\u044c", 52, 132 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
            // The caret blinks only on the focused field; it sits one pixel right of the typed
            // text, at the text width plus 95, or at x 95 when the field is empty.
            if (selectedRow == 0 && MainCanvas.isBlinkOn()) {
                if (inputValues[0] != null) {
                    GameGraphics.fillRect(getFont().stringWidth(inputValues[0]) + 95, 132 - getFontHalfHeight(), 1, getFontHeight(), 65280);
                } else {
                    GameGraphics.fillRect(95, 132 - getFontHalfHeight(), 1, getFontHeight(), 65280);
                }
            }
            if (inputValues[0] != null) {
                drawText(inputValues[0], 94, 132 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16777215);
            }
            drawPanelBlue(10, 159, 220, 32);
            drawPanelDark(90, 162, 135, 26);
            drawShadowedText("\u041f\u0430\u0440\u043e\u043b\u044c", 52, 175 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
            if (selectedRow == 1 && MainCanvas.isBlinkOn()) {
                if (inputValues[1] != null) {
                    GameGraphics.fillRect(getFont().stringWidth(inputValues[1]) + 95, 175 - getFontHalfHeight(), 1, getFontHeight(), 65280);
                } else {
                    GameGraphics.fillRect(95, 175 - getFontHalfHeight(), 1, getFontHeight(), 65280);
                }
            }
            if (inputValues[1] != null) {
                // The password is masked by drawing one asterisk per character at a pitch of the
                // asterisk width, so the real text is never drawn.
                int stringWidth = getFont().stringWidth("*");
                for (int i = 0; i < inputValues[1].length(); i++) {
                    drawText("*", 94 + stringWidth * i, 175 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16777215);
                }
            }
            drawPanelBlue(10, 201, 220, 32);
            drawShadowedText("\u0417\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u044c ID \u0438 \u043f\u0430\u0440\u043e\u043b\u044c", 130, 217 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
            // The checkbox frame blinks while row 2 has focus and is drawn steadily otherwise.
            if (selectedRow != 2 || MainCanvas.isBlinkOn()) {
                drawFramedRect(18, 210, 14, 14, 1, 0, 16777215);
            }
            if (forgetAccount == 0) {
                drawFramedRect(20, 212, 10, 10, 1, 65280, 16777215);
            }
            // On the checkbox row the middle soft key toggles the box, so its label changes; on
            // the text rows the same key opens text input.
            if (selectedRow >= 2) {
                drawFooter("OK", "\u0412\u044b\u0431\u0440\u0430\u0442\u044c", "\u041e\u0442\u043c\u0435\u043d\u0430");
            } else {
                drawFooter("OK", "\u0412\u0445\u043e\u0434", "\u041e\u0442\u043c\u0435\u043d\u0430");
            }
        } else if (screenState == 3) {
            // Screen state 3: Register new account with 4 input fields
            // Fields: Account #, Password, Confirm Password, Security Code (Y=22, 67, 112, 157)
            // Info panel below the fields with notes about the security code
            // Uses blue panel background with gold text labels
            drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Fields start at y 22 and step by 45, giving 22, 67, 112 and 157; the note panel then
            // starts at 202, and onPointerPressed uses the same origin and pitch.
            int y = 22;
            for (int i = 0; i < 4; i++) {
                drawPanelBlue(10, y, 220, 32);
                drawPanelDark(90, y + 3, 135, 26);
                drawShadowedText(registerFieldLabels[i], 52, y + 16 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
                if (selectedRow == i && MainCanvas.isBlinkOn()) {
                    if (inputValues[i] != null) {
                        GameGraphics.fillRect(getFont().stringWidth(inputValues[i]) + 95, y + 16 - getFontHalfHeight(), 1, getFontHeight(), 65280);
                    } else {
                        GameGraphics.fillRect(95, y + 16 - getFontHalfHeight(), 1, getFontHeight(), 65280);
                    }
                }
                if (inputValues[i] != null) {
                    drawText(inputValues[i], 94, y + 16 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16777215);
                }
                y += 45;
            }
            // Three lines of notes are stacked one font height apart under the four fields.
            drawPanelBlue(10, y, 220, 70);
            drawShadowedText("\u0421\u0435\u043a\u0440\u0435\u0442. \u043a\u043e\u0434 \u043c\u043e\u0436\u0435\u0442 \u0438\u0437\u043c. \u043f\u0430\u0440\u043e\u043b\u044c", 15, y + 4, Graphics.TOP | Graphics.LEFT, 16777215);
            drawShadowedText("\u0421\u0435\u043a\u0440\u0435\u0442. \u043a\u043e\u0434 \u043d\u0435 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c", 15, y + 5 + getFontHeight(), Graphics.TOP | Graphics.LEFT, 16777215);
            drawShadowedText("\u0412\u043d\u0438\u043c\u0430\u0442\u0435\u043b\u044c\u043d\u043e \u0441\u043e\u0437\u0434. \u0438\u0433\u0440\u043e\u043a\u0430", 15, y + 6 + (getFontHeight() << 1), Graphics.TOP | Graphics.LEFT, 16777215);
            drawFooter("OK", "\u0412\u0445\u043e\u0434", "\u041e\u0442\u043c\u0435\u043d\u0430");
        } else if (screenState == 4) {
            // Screen state 4: Change password form with 4 input fields
            // Fields: Account #, Password, New Password, Confirm (Y=42, 87, 132, 177)
            // Note: Uses same field rendering as screen 3 but with different labels
            drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The change and recovery forms start at y 42 with the same 45-pixel pitch, so rows
            // sit at 42, 87, 132 and 177, matching the touch handlers for states 4 and 5.
            int y = 42;
            for (int i = 0; i < 4; i++) {
                drawPanelBlue(10, y, 220, 32);
                drawPanelDark(90, y + 3, 135, 26);
                drawShadowedText(changePasswordFieldLabels[i], 52, y + 16 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
                if (selectedRow == i && MainCanvas.isBlinkOn()) {
                    if (inputValues[i] != null) {
                        GameGraphics.fillRect(getFont().stringWidth(inputValues[i]) + 95, y + 16 - getFontHalfHeight(), 1, getFontHeight(), 65280);
                    } else {
                        GameGraphics.fillRect(95, y + 16 - getFontHalfHeight(), 1, getFontHeight(), 65280);
                    }
                }
                if (inputValues[i] != null) {
                    drawText(inputValues[i], 94, y + 16 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16777215);
                }
                y += 45;
            }
            drawFooter("OK", "\u0412\u0445\u043e\u0434", "\u041e\u0442\u043c\u0435\u043d\u0430");
        } else if (screenState == 5) {
            // Screen state 5: Account recovery form
            // Same 4-field layout as screen 4 but uses recoverFieldLabels for different text
            // Useful for password recovery scenario
            drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            int y = 42;
            for (int i = 0; i < 4; i++) {
                drawPanelBlue(10, y, 220, 32);
                drawPanelDark(90, y + 3, 135, 26);
                drawShadowedText(recoverFieldLabels[i], 52, y + 16 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
                if (selectedRow == i && MainCanvas.isBlinkOn()) {
                    if (inputValues[i] != null) {
                        GameGraphics.fillRect(getFont().stringWidth(inputValues[i]) + 95, y + 16 - getFontHalfHeight(), 1, getFontHeight(), 65280);
                    } else {
                        GameGraphics.fillRect(95, y + 16 - getFontHalfHeight(), 1, getFontHeight(), 65280);
                    }
                }
                if (inputValues[i] != null) {
                    drawText(inputValues[i], 94, y + 16 - getFontHalfHeight(), Graphics.TOP | Graphics.LEFT, 16777215);
                }
                y += 45;
            }
            // The middle label is empty on the recovery form, unlike the registration and change
            // forms.
            drawFooter("OK", "", "\u041e\u0442\u043c\u0435\u043d\u0430");
        } else if (screenState == 6) {
            // Screen state 6: Change password or recover password menu
            // Shows two buttons: "Изм. пароля" (Y=96) and "Получ. пароль" (Y=176)
            // Selected item has yellow text and a highlighted bar; non-selected shows gray
            drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // The focused option gets the alternate bar and yellow text, the other a plain bar and
            // grey text; the bars at y 81 and 161 match the touch rectangles for state 6.
            if (selectedRow == 0) {
                drawBarAlt(30, 81, 180);
                drawShadowedText("\u0418\u0437\u043c. \u043f\u0430\u0440\u043e\u043b\u044f", 120, 96 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
                drawBar(30, 161, 180);
                drawShadowedText("\u041f\u043e\u043b\u0443\u0447. \u043f\u0430\u0440\u043e\u043b\u044c", 120, 176 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 10066329);
            } else {
                drawBar(30, 81, 180);
                drawShadowedText("\u0418\u0437\u043c. \u043f\u0430\u0440\u043e\u043b\u044f", 120, 96 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 10066329);
                drawBarAlt(30, 161, 180);
                drawShadowedText("\u041f\u043e\u043b\u0443\u0447. \u043f\u0430\u0440\u043e\u043b\u044c", 120, 176 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
            }
            drawFooter("", "\u0412\u044b\u0431\u0440\u0430\u0442\u044c", "\u041d\u0430\u0437\u0430\u0434");
        } else if (screenState == 7) {
            // Screen state 7: Connection type selector (CMWAP vs CMNET)
            // Panel showing network info based on selected connection type
            // Arrows beside the selector shift by one pixel while blinking
            drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawPanelBlue(3, 6, 234, 32);
            drawShadowedText("\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435:", 60, 22 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
            drawPanelDark(133, 9, 87, 26);
            if (MainCanvas.isBlinkOn()) {
                drawImageRegion(GameScreen.upArrowImage, 0, 0, GameScreen.upArrowImage.getWidth(), GameScreen.upArrowImage.getHeight(), Sprite.TRANS_ROT270, 120, 11, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(GameScreen.upArrowImage, 0, 0, GameScreen.upArrowImage.getWidth(), GameScreen.upArrowImage.getHeight(), Sprite.TRANS_ROT90, 222, 11, Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageRegion(GameScreen.upArrowImage, 0, 0, GameScreen.upArrowImage.getWidth(), GameScreen.upArrowImage.getHeight(), Sprite.TRANS_ROT270, 119, 11, Graphics.TOP | Graphics.LEFT);
                drawImageRegion(GameScreen.upArrowImage, 0, 0, GameScreen.upArrowImage.getWidth(), GameScreen.upArrowImage.getHeight(), Sprite.TRANS_ROT90, 223, 11, Graphics.TOP | Graphics.LEFT);
            }

            drawPanelBlue(3, 44, 234, 214);
            // The label and notes depend on connectionType; a value other than 0 or 1 draws
            // neither.
            if (NetworkManager.connectionType == 1) {
                drawText("CMWAP", 178, 22 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
                drawShadowedText("\u0421\u0435\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u0447\u0435\u0440\u0435\u0437 WAP", 8, 48, Graphics.TOP | Graphics.LEFT, 16777215);
                drawShadowedText("\u0420\u0435\u0436\u0438\u043c \u0434\u043e\u0441\u0442\u0443\u043f\u0430", 8, 78, Graphics.TOP | Graphics.LEFT, 16777215);
                drawShadowedText("\u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0442\u0435\u043b\u0435\u0444.", 8, 108, Graphics.TOP | Graphics.LEFT, 16776960);
                drawShadowedText("\u041a CMWAP \u043f\u043e\u0434\u043a\u043b\u044e\u0447.", 8, 138, Graphics.TOP | Graphics.LEFT, 16777215);
                drawShadowedText("\u0421\u043e\u0437\u0434. \u043c\u043e\u0431. \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u043f\u043e\u0442\u043e\u043a\u0443", 8, 168, Graphics.TOP | Graphics.LEFT, 16777215);
                drawShadowedText("\u041e\u0431\u044a\u0435\u043c \u043f\u0430\u043a\u0435\u0442\u0430", 8, 198, Graphics.TOP | Graphics.LEFT, 16777215);
            } else if (NetworkManager.connectionType == 0) {
                drawText("CMNET", 178, 22 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
                drawShadowedText("\u041f\u0440\u044f\u043c\u043e\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a \u0441\u0435\u0442\u0438", 8, 48, Graphics.TOP | Graphics.LEFT, 16777215);
                drawShadowedText("\u0422\u0438\u043f", 8, 78, Graphics.TOP | Graphics.LEFT, 16777215);
                drawShadowedText("<\u0411\u044b\u0441\u0442\u0440\u0435\u0435, \u0440\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u0443\u0435\u043c>", 8, 108, Graphics.TOP | Graphics.LEFT, 16776960);
                drawShadowedText("\u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0442\u0435\u043b\u0435\u0444.", 8, 138, Graphics.TOP | Graphics.LEFT, 16777215);
                drawShadowedText("\u041a CMNET \u043f\u043e\u0434\u043a\u043b\u044e\u0447.", 8, 168, Graphics.TOP | Graphics.LEFT, 16777215);
                drawShadowedText("\u0421\u043e\u0437\u0434. \u043c\u043e\u0431. \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043d\u0435 \u0434\u0435\u043b\u0430\u0435\u0442 \u0440\u0430\u0437\u043b\u0438\u0447\u0438\u0439 \u043c\u0435\u0436\u0434\u0443", 8, 198, Graphics.TOP | Graphics.LEFT, 16777215);
                drawShadowedText("\u0414\u043e\u0441\u0442\u0443\u043f \u0432 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u043f\u0430\u043a\u0435\u0442\u044b \u043f\u0435\u0440\u0435\u043d\u0430\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0442\u0440\u0430\u0444\u0438\u043a", 8, 228, Graphics.TOP | Graphics.LEFT, 16777215);
            }
            drawFooter("", "", "\u041d\u0430\u0437\u0430\u0434");
        }
    }

    /**
     * Moves the cursor up one row, clamped at 0, on every screen; it returns early without moving
     * when getState() is 1.
     */
    @Override
    public final void onUpKey() {
        if (getState() == 1) {
            return;
        }

        // On the main menu any result below 1 is set to 0, which has the same effect as the clamp
        // in the else branch.
        if (screenState == 0) {
            selectedRow--;
            if (selectedRow < 1) {
                selectedRow = 0;
                return;
            }
        } else {
            selectedRow--;
            if (selectedRow < 0) {
                selectedRow = 0;
            }
        }
    }

    /**
     * Handles down key press for menu navigation.
     *
     * Moves the selected row based on current screen state:
     * - Screen 2: Account login form (rows 0-2: username, password, save checkbox)
     * - Screens 3-5: Register and change password form navigation (4 rows: 0-3)
     * - Screen 0: Main menu navigation (6 options: rows 0-5)
     * - Screen 1: Server list navigation (variable rows based on server count)
     * - Screen 6: Password options menu navigation (2 options, wraps around)
     */
    public final void onDownKey() {
        // Returns without moving when getState() is 2; each branch clamps at the last row of its
        // screen, except state 6 which wraps.
        if (getState() == 2) {
            return;
        }

        if (screenState == 2) {
            selectedRow++;
            if (selectedRow > 2) {
                selectedRow = 2;
            }
        } else if (screenState == 3) {
            selectedRow++;
            if (selectedRow > 3) {
                selectedRow = 3;
                return;
            }
        } else if (screenState == 4) {
            selectedRow++;
            if (selectedRow > 3) {
                selectedRow = 3;
                return;
            }
        } else if (screenState == 5) {
            selectedRow++;
            if (selectedRow > 3) {
                selectedRow = 3;
                return;
            }
        } else if (screenState == 0) {
            // The main menu has rows 0 to 5, matching the six choices handled in onActionB, so
            // passing 4 lands on 5 and no further.
            selectedRow++;
            if (selectedRow > 4) {
                selectedRow = 5;
                return;
            }
        } else if (screenState == 1) {
            // Clamps to the last server; with an empty list this stores -1, which onActionB avoids
            // by checking the length before indexing.
            selectedRow++;
            if (selectedRow >= serverNames.length) {
                selectedRow = serverNames.length - 1;
                return;
            }
        } else if (screenState == 6) {
            // Two options, so moving past row 1 wraps to row 0.
            selectedRow++;
            if (selectedRow > 1) {
                selectedRow = 0;
            }
        }
    }

    /**
     * On the connection screen left toggles between type 1 and type 0, and any other value becomes
     * 1; it returns early when getState() is 3.
     */
    public final void onLeftKey() {
        if (getState() == 3) {
            return;
        }

        if (screenState == 7) {
            if (NetworkManager.connectionType == 1) {
                NetworkManager.connectionType = 0;
            } else {
                NetworkManager.connectionType = 1;
            }
        }
    }

    /**
     * Same toggle as onLeftKey, so either direction switches the type; it returns early when
     * getState() is 4.
     */
    public final void onRightKey() {
        if (getState() == 4) {
            return;
        }

        if (screenState == 7) {
            if (NetworkManager.connectionType == 1) {
                NetworkManager.connectionType = 0;
            } else {
                NetworkManager.connectionType = 1;
            }
        }
    }

    /**
     * Handles action A depending on current screen state.
     *
     * For screen 2 - Login screen:
     * Validates login credentials and attempts connection to game server.
     * Handles CMNET/CMWAP network type specific connection logic.
     * Saves credentials to RecordStore when forgetAccount is 0.
     *
     * For screens 3-5 - Register/change/recover password:
     * Validates the form fields and sends the matching request.
     * Enforces a minimum of 3 characters for the required fields.
     *
     * Network type handling:
     * - CMWAP (type 1): adds port offset for WAP connection
     * - CMNET (type 0): uses server address directly
     */
    public final void onActionA() {
        String username;
        String password;
        if (screenState == 2) {
            username = inputValues[0];
            password = inputValues[1];

            // Login only requires non-empty fields; the 3-character minimum applies only to the
            // forms below.
            if (username != null && password != null && username.length() >= 1 && password.length() >= 1) {
                // With connectionType 1 the port is raised by one: "host:5000" splits at the colon
                // into prefix "host:" and port 5000 and becomes "host:5001". Without a colon
                // indexOf gives -1, so the prefix is empty and the whole address is parsed as the
                // port.
                if (NetworkManager.connectionType == 1) {
                    int colonIndex = currentServerAddress.indexOf(':');
                    String prefix = currentServerAddress.substring(0, colonIndex + 1);
                    int originalPort = Integer.parseInt(currentServerAddress.substring(colonIndex + 1, currentServerAddress.length()));
                    AccountCommands.login(prefix + (originalPort + 1), username, password);
                } else {
                    AccountCommands.login(currentServerAddress, username, password);
                }
            } else {
                MessageScreen.enqueue(new ColoredText("\u041f\u0430\u0440\u043e\u043b\u044c \u0430\u043a\u0430 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0443\u0441\u0442\u044b\u043c"));
                return;
            }

            // The saved credentials are always deleted after a login request, so an empty remember
            // box also erases credentials stored earlier.
            try {
                RecordStore.deleteRecordStore("accounts");
            } catch (Exception ignored) {
            }

            try {
                // The store keeps the username in record 1 and the password in record 2, the same
                // order loadServerList writes and onActionB reads.
                if (forgetAccount == 0) {
                    RecordStore accounts = RecordStore.openRecordStore("accounts", true);
                    byte[] usernameBytes = username.getBytes("UTF-8");
                    accounts.addRecord(usernameBytes, 0, usernameBytes.length);
                    byte[] passwordBytes = password.getBytes("UTF-8");
                    accounts.addRecord(passwordBytes, 0, passwordBytes.length);
                    accounts.closeRecordStore();
                }
            } catch (Exception ignored) {
              return;
            }
        } else if (screenState == 3) {
            username = inputValues[0];
            password = inputValues[1];
            String confirmPassword = inputValues[2];
            String securityCode = inputValues[3];

            // Username, password and code must each be at least 3 characters; the confirmation is
            // checked separately so that a mismatch shows its own message.
            if (username != null && username.length() >= 3 && password != null && password.length() >= 3 && securityCode != null && securityCode.length() >= 3) {
                if (password.equals(confirmPassword)) {
                    String serverAddress = getServerAddress();
                    // Flag 2 is sent when the "regMark" store does not exist yet, otherwise 0;
                    // loadServerList creates the store after a registration, so only the first
                    // registration on a device sends 2.
                    int registrationFlag = 0;
                    // Set before sending so that the server list that arrives afterwards triggers
                    // saving the new credentials in loadServerList.
                    GameMIDlet.registrationPending = true;
                    RecordStore regMark = null;
                    try {
                        regMark = RecordStore.openRecordStore("regMark", false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (regMark == null) {
                        registrationFlag = 2;
                    } else {
                        try {
                            regMark.closeRecordStore();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (NetworkManager.connectionType == 1) {
                        WaitScreen.begin("CMWAP \u0441\u0435\u0442\u044c");
                    } else {
                        WaitScreen.begin("CMNET \u0441\u0435\u0442\u044c");
                    }

                    // The connection is requested before the packet is built; the three requests
                    // in this method all keep that connect, beginPacket, write, endPacket order.
                    AccountCommands.connect(serverAddress);

                    // Registration packet: command byte 126, subtype 5, then the flag byte and the
                    // username, password and code strings in that order.
                    PacketBuffer packetBuffer = AccountCommands.beginPacket((byte) 126, 5);

                    packetBuffer.writeByte((byte) registrationFlag);
                    packetBuffer.writeUtf8(username);
                    packetBuffer.writeUtf8(password);
                    packetBuffer.writeUtf8(securityCode);

                    AccountCommands.endPacket();
                } else {
                    MessageScreen.enqueue(new ColoredText("\u041f\u0430\u0440\u043e\u043b\u044c \u0438 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043d\u0435\u0441\u043e\u0432\u043c\u0435\u0441\u0442\u0438\u043c\u044b"));
                }
            } else {
                MessageScreen.enqueue(new ColoredText("\u041d\u043e\u043c\u0435\u0440 \u0430\u043a\u0430, \u043f\u0430\u0440\u043e\u043b\u044c \u0438 \u043a\u043e\u0434 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d. \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043c\u0435\u043d\u0435\u0435 3 \u0441\u0438\u043c\u0432."));
            }
        } else if (screenState == 4) {
            username = inputValues[0];
            password = inputValues[1];
            String newPassword = inputValues[2];
            String confirmPassword = inputValues[3];

            // The confirmation slot is not length-checked; it only has to equal the new password,
            // checked next, and a null confirmation fails that equals test.
            if (username == null || username.length() < 3 || newPassword == null || newPassword.length() < 3 || password == null || password.length() < 3) {
                MessageScreen.enqueue(new ColoredText("\u0410\u043a\u043a\u0430\u0443\u043d\u0442\u044b, \u043e\u0440\u0438\u0433\u0438\u043d. \u043f\u0430\u0440\u043e\u043b\u0438 \u0438 \u043d\u043e\u0432. \u043f\u0430\u0440\u043e\u043b\u0438 \u0434\u043e\u043b\u0436\u043d\u044b \u0431\u044b\u0442\u044c \u043d\u0435 \u043c\u0435\u043d\u0435\u0435 3 \u0441\u0438\u043c\u0432."));
                return;
            }

            if (!newPassword.equals(confirmPassword)) {
                MessageScreen.enqueue(new ColoredText("\u041f\u0430\u0440\u043e\u043b\u044c \u0438 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043d\u0435\u0441\u043e\u0432\u043c\u0435\u0441\u0442\u0438\u043c\u044b"));
                return;
            }

            String serverAddress = getServerAddress();

            if (NetworkManager.connectionType == 1) {
                WaitScreen.begin("CMWAP \u0441\u0435\u0442\u044c");
            } else {
                WaitScreen.begin("CMNET \u0441\u0435\u0442\u044c");
            }

            AccountCommands.connect(serverAddress);

            // Password-change packet: command byte 126, subtype 6, then username, current password
            // and new password; the confirmation is not sent.
            PacketBuffer packetBuffer = AccountCommands.beginPacket((byte) 126, 6);

            packetBuffer.writeUtf8(username);
            packetBuffer.writeUtf8(password);
            packetBuffer.writeUtf8(newPassword);

            AccountCommands.endPacket();
        } else if (screenState == 5) {
            username = inputValues[0];
            String securityCode = inputValues[1];
            String newPassword = inputValues[2];
            String confirmPassword = inputValues[3];

            // On this form slot 1 holds the recovery code instead of a password, so the code is
            // validated in place of the current password.
            if (username == null || username.length() < 3 || newPassword == null || newPassword.length() < 3 || securityCode == null || securityCode.length() < 3) {
                MessageScreen.enqueue(new ColoredText("\u041d\u043e\u043c\u0435\u0440 \u0430\u043a\u0430, \u043a\u043e\u0434 \u0431\u0435\u0437\u043e\u043f. \u0438\u043b\u0438 \u043d\u043e\u0432. \u043f\u0430\u0440\u043e\u043b\u044c \u0434\u043e\u043b\u0436\u0435\u043d \u0431\u044b\u0442\u044c \u043d\u0435 \u043c\u0435\u043d\u0435\u0435 3 \u0441\u0438\u043c\u0432."));
                return;
            }

            if (!newPassword.equals(confirmPassword)) {
                MessageScreen.enqueue(new ColoredText("\u041f\u0430\u0440\u043e\u043b\u044c \u0438 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043d\u0435\u0441\u043e\u0432\u043c\u0435\u0441\u0442\u0438\u043c\u044b"));
                return;
            }

            String serverAddress = getServerAddress();

            if (NetworkManager.connectionType == 1) {
                WaitScreen.begin("CMWAP \u0441\u0435\u0442\u044c");
            } else {
                WaitScreen.begin("CMNET \u0441\u0435\u0442\u044c");
            }

            AccountCommands.connect(serverAddress);

            // Recovery packet: command byte 126, subtype 7, then username, code and new password.
            PacketBuffer packetBuffer = AccountCommands.beginPacket((byte) 126, 7);

            packetBuffer.writeUtf8(username);
            packetBuffer.writeUtf8(securityCode);
            packetBuffer.writeUtf8(newPassword);

            AccountCommands.endPacket();
        }
    }

    /**
     * Back key: the login screen returns to the server list, every other screen returns to the
     * main menu, and the main menu itself does nothing.
     */
    public final void onActionC() {
        if (screenState == 1) {
            screenState = 0;
            selectedRow = 0;
        } else if (screenState == 2) {
            screenState = 1;
            selectedRow = 0;
        } else if (screenState == 3) {
            screenState = 0;
            selectedRow = 0;
        } else if (screenState == 4) {
            screenState = 0;
            selectedRow = 0;
        } else if (screenState == 5) {
            screenState = 0;
            selectedRow = 0;
        } else if (screenState == 6) {
            screenState = 0;
            selectedRow = 0;
        } else if (screenState == 7) {
            // The store is deleted and recreated so that the connection type is always record 1,
            // which initConnectType reads.
            try {
                RecordStore.deleteRecordStore("connectType");
            } catch (Exception ignored) {
            }
            try {
                RecordStore connectType = RecordStore.openRecordStore("connectType", true);
                byte[] connectionTypeBytes = {(byte) NetworkManager.connectionType};
                connectType.addRecord(connectionTypeBytes, 0, connectionTypeBytes.length);
                connectType.closeRecordStore();
                // The screen is left only after the write succeeded; on failure the screen stays
                // and the new type remains in memory only.
                screenState = 0;
                selectedRow = 0;
            } catch (Exception ignored) {
              return;
            }
        }
    }

    /**
     * Confirm key: on the main menu it acts on the selected row, and on the other screens it
     * toggles the checkbox, picks a server or form, or opens text input for the focused field.
     */
    public final void onActionB() {
        String serverAddress;
        if (screenState == 0) {
            if (selectedRow == 0) {
                serverAddress = getServerAddress();
                if (NetworkManager.connectionType == 1) {
                    WaitScreen.begin("CMWAP \u0441\u0435\u0442\u044c");
                } else {
                    WaitScreen.begin("CMNET \u0441\u0435\u0442\u044c");
                }
                // Cleared so that the server list received for this request does not rewrite the
                // saved credentials in loadServerList.
                GameMIDlet.registrationPending = false;
                AccountCommands.connect(serverAddress);
                // Server-list request: command byte 126, subtype 4, with the int 114 as its only
                // payload.
                AccountCommands.beginPacket((byte) 126, 4).writeInt(114);
                AccountCommands.endPacket();
                return;
            }
            if (selectedRow == 1) {
                for (int i = 0; i < inputValues.length; i++) {
                    inputValues[i] = null;
                }
                screenState = 3;
                selectedRow = 0;
            } else if (selectedRow == 2) {
                screenState = 6;
                selectedRow = 0;
            } else if (selectedRow == 3) {
                // selectedRow is not reset here; the connection screen does not use it for drawing
                // or keys.
                screenState = 7;
            } else if (selectedRow == 4) {
                MainCanvas.openUrl("http://site.example/translated/spirit_speaker.html");
                MainCanvas.stopLoop();
            } else if (selectedRow == 5) {
                MainCanvas.stopLoop();
            }
        } else {
            // On the login screen row 2 toggles the checkbox; rows 0 and 1 fall to the text-input
            // branch at the end.
            if (screenState == 2 && selectedRow == 2) {
                if (forgetAccount == 0) {
                    forgetAccount = 1;
                } else {
                    forgetAccount = 0;
                }
            } else if (screenState == 1) {
                // The length check keeps an empty list from indexing serverAddresses with an
                // invalid row.
                if (serverNames.length > 0) {
                    currentServerAddress = serverAddresses[selectedRow];
                    RecordStore accounts = null;
                    try {
                        // Pre-fills the login form from records 1 and 2 and ticks the box; any
                        // failure, including a missing store, empties both fields and clears the
                        // box instead.
                        accounts = RecordStore.openRecordStore("accounts", false);
                        byte[] usernameBytes = accounts.getRecord(1);
                        byte[] passwordBytes = accounts.getRecord(2);
                        inputValues[0] = new String(usernameBytes, "UTF-8");
                        inputValues[1] = new String(passwordBytes, "UTF-8");
                        forgetAccount = 0;
                        accounts.closeRecordStore();
                    } catch (Exception ignored) {
                        try {
                            accounts.closeRecordStore();
                        } catch (Exception ignored2) {
                        }
                        forgetAccount = 1;
                        inputValues[0] = null;
                        inputValues[1] = null;
                    }

                    screenState = 2;
                    selectedRow = 0;
                }
            } else if (screenState == 6) {
                if (selectedRow == 0) {
                    openChangePasswordForm();
                } else if (selectedRow == 1) {
                    openRecoverForm();
                }
            } else if (screenState != 7) {
                // Opens text entry for the focused field of states 2 to 5; the result comes back
                // through commandAction and is stored at the then-current selectedRow.
                TextInputScreen.open("\u0412\u0445\u043e\u0434:", 11, this);
            }
        }
    }

    /**
     * Validates user input in the text input form.
     * Checks that all characters are alphanumeric (0-9, A-Z, a-z).
     * If invalid characters found, displays error and returns early.
     * Stores valid input in inputValues array at selectedRow index.
     */
    public final void commandAction(Command command, Displayable displayable) {
        String inputText;
        // Only ASCII letters and digits are accepted; one other character rejects the whole text
        // and leaves the previous value of the field unchanged.
        char[] chars = (inputText = TextInputScreen.getText()).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if ((chars[i] < '0' || chars[i] > '9') && (chars[i] < 'A' || chars[i] > 'Z') && (chars[i] < 'a' || chars[i] > 'z')) {
                MessageScreen.enqueue(new ColoredText("\u0412\u0432\u0435\u0434\u0435\u043d\u044b \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0435 \u0441\u0438\u043c\u0432\u043e\u043b\u044b (\u0442\u043e\u043b\u044c\u043a\u043e \u0431\u0443\u043a\u0432\u044b \u0438 \u0446\u0438\u0444\u0440\u044b)"));
                return;
            }
        }
        // An empty text passes the check and is stored as an empty string, which the login and
        // form checks then reject by length.
        inputValues[selectedRow] = inputText;
    }

    /**
     * Handles touch press based on current screen state.
     * Selects the row under the touch point and toggles the remember checkbox on the login screen.
     */
    public final void onPointerPressed(int x, int y) {
        // Touch press only moves the cursor; the actions run on release.
        if (0 == screenState) {
            if (y - 140 >= 0) {
                // Main-menu rows start at y 140 and are 23 pixels high, so y 186 gives (186 - 140)
                // / 23 = 2; only x 65 to 175 and rows below 6 count.
                int index = (y - 140) / 23;
                if (x >= 65 && x <= 175 && index < 6) {
                    selectedRow = index;
                }
                // Main-menu touches return here without calling handleTouchPress; a touch above y
                // 140 on the menu does nothing.
                return;
            }
        } else {
            if (screenState == 2) {
                if (x >= 10 && x <= 230 && y >= 116 && y <= 148) {
                    selectedRow = 0;
                } else if (x >= 10 && x < 230 && y >= 159 && y <= 192) {
                    selectedRow = 1;
                } else if (x >= 10 && x < 230 && y >= 201 && y <= 233) {
                    // Pressing the checkbox row toggles the box at once; its release is not
                    // handled below, so it does not also call setState.
                    selectedRow = 2;
                    if (forgetAccount == 0) {
                        forgetAccount = 1;
                    } else {
                        forgetAccount = 0;
                    }
                }
            } else if (screenState == 3) {
                // Rows use the same origins and 45-pixel pitch as update, so a touch at y 70 on
                // the registration form gives (70 - 22) / 45 = 1.
                if (y - 22 >= 0) {
                    int index = (y - 22) / 45;
                    if (x >= 10 && x <= 230 && index < 4) {
                        selectedRow = index;
                    }
                }
            } else if (screenState == 4) {
                if (y - 42 >= 0) {
                    int index = (y - 42) / 45;
                    if (x >= 10 && x <= 230 && index < 4) {
                        selectedRow = index;
                    }
                }
            } else if (screenState == 5) {
                if (y - 42 >= 0) {
                    int index = (y - 42) / 45;
                    if (x >= 10 && x <= 230 && index < 4) {
                        selectedRow = index;
                    }
                }
            } else if (screenState == 6) {
                if (x >= 30 && x <= 210 && y >= 80 && y <= 112) {
                    selectedRow = 0;
                } else if (x >= 30 && x <= 210 && y >= 160 && y <= 192) {
                    selectedRow = 1;
                }
            }
            // Every non-menu press is also passed to handleTouchPress, after any row selection
            // here.
            handleTouchPress(x, y);
        }
    }

    /**
     * Handles touch release based on current screen state.
     * Each screen state has its own touch rectangle definitions for selectable buttons/areas.
     * Calculates the selected item index from y-coordinate and performs state transition or input focus.
     */
    public final void onPointerReleased(int x, int y) {
        // Release repeats the hit tests of onPointerPressed and calls GameScreen.setState(6) when
        // the touch lands on a field or option.
        if (0 == screenState) {
            if (y - 140 >= 0) {
                int index = (y - 140) / 23;
                if (x >= 65 && x <= 175 && index < 6) {
                    GameScreen.setState(6);
                }
                return;
            }
        } else {
            // Only the two text rows call setState on release; the checkbox row was already
            // handled on press.
            if (screenState == 2) {
                if (x >= 10 && x <= 230 && y >= 116 && y <= 148) {
                    GameScreen.setState(6);
                } else if (x >= 10 && x < 230 && y >= 159 && y <= 192) {
                    GameScreen.setState(6);
                }
            } else if (screenState == 3) {
                if (y - 22 >= 0) {
                    int index = (y - 22) / 45;
                    if (x >= 10 && x <= 230 && index < 4) {
                        GameScreen.setState(6);
                    }
                }
            } else if (screenState == 4) {
                if (y - 42 >= 0) {
                    int index = (y - 42) / 45;
                    if (x >= 10 && x <= 230 && index < 4) {
                        GameScreen.setState(6);
                    }
                }
            } else if (screenState == 5) {
                if (y - 42 >= 0) {
                    int index = (y - 42) / 45;
                    if (x >= 10 && x <= 230 && index < 4) {
                        GameScreen.setState(6);
                    }
                }
            } else if (screenState == 6) {
                if (x >= 30 && x <= 210 && y >= 80 && y <= 112) {
                    GameScreen.setState(6);
                } else if (x >= 30 && x <= 210 && y >= 160 && y <= 192) {
                    GameScreen.setState(6);
                }
            } else if (screenState == 1) {
                // Server rows start at y 50 and are font height plus 2 high, matching the list
                // drawn by update.
                if (y - 50 >= 0) {
                    int index = (y - 50) / (getFontHeight() + 2);
                    int target = 0;
                    // Adds the same scroll offset that update uses for its first visible row, so
                    // the touched row maps to the right server.
                    if (selectedRow > rowsPerPage) {
                        target = selectedRow - rowsPerPage;
                    }
                    target += index;
                    // Tapping the row that is already selected calls setState(6); tapping another
                    // row inside the list only moves the selection to it.
                    if (selectedRow == target) {
                        GameScreen.setState(6);
                    } else if (target < serverNames.length) {
                        selectedRow = target;
                    }
                }
            }

            // Every non-menu release is also passed to handleTouchRelease after the
            // screen-specific handling.
            handleTouchRelease(x, y);
        }
    }
}
