/*
 * Shows association screens driven by server packets: a member list with the fund total, a gold
 * payment picker, an item list, an announcement text, a member detail panel, a list of
 * associations and two text input forms. Static loaders read a PacketBuffer or open a picker or
 * form, set the shared view number and make the screen current. update, the key and pointer
 * handlers and the choice and command callbacks then branch on view. Each user action answers with
 * a packet from TradeCommands.beginPacket with group 7 and a sub-command number, closed by
 * endPacket. Lists, selection and scroll are static fields shared by every view, and resetState
 * clears them before three of the loaders.
 */
package app.assoc;

import app.catalog.DigitPickerScreen;
import app.catalog.TextInputScreen;
import app.catalog.TextListScreen;
import app.catalog.WaitScreen;
import app.io.PacketBuffer;
import app.screen2.CharacterScreen;
import app.ui.MessageEditor;
import core.ColoredText;
import core.Drawable;
import core.GameScreen;
import core.Reward;
import core.TextLayout;
import trade.TradeCommands;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Because every field is static, the shared instance and the object built by loadItems draw and
 * edit the same lists; the instance methods only switch on view to route keys, taps and callbacks.
 */
public final class AssociationScreen extends GameScreen implements Drawable, CommandListener {

    /**
     * Association fund total, drawn right-aligned beside the gold icon in the view 0 header.
     */
    private static int fund;
    /**
     * Member entries for views 0 and 4; each Reward supplies the name shown in menus and the id
     * written into sub-command packets.
     */
    private static Reward[] entries;
    private static byte[] memberRanks;
    private static int[] donations;
    /**
     * Items listed in view 2; a null slot blocks both the send on the confirm key and tap
     * selection.
     */
    private static Reward[] items;

    /**
     * Shared screen object made current by most loaders and forms; it receives the choice and text
     * callbacks.
     */
    private static AssociationScreen instance = new AssociationScreen();

    public static void loadEntries(PacketBuffer buf) {
        resetState();
        fund = buf.readInt();
        // entryCount is assigned inside the allocation. The count byte is masked with 255, so a
        // list holds 0 to 255 entries. The memberRanks and donations arrays below are parallel to entries
        // and share that length.
        entries = new Reward[entryCount = buf.readByte() & 255];
        memberRanks = new byte[entryCount];
        donations = new int[entryCount];
        // Per entry the packet holds a Reward, then one rank byte, then one int donation. The reads
        // must stay in this order to keep the buffer aligned.
        for (int i = 0; i < entryCount; i++) {
            entries[i] = new Reward(buf);
            memberRanks[i] = buf.readByte();
            donations[i] = buf.readInt();
        }
        view = 0;
        instance.rememberCurrent();
        instance.activate();
    }

    /**
     * Opens the digit picker seeded with the character's current gold; the picked amount is read
     * back with DigitPickerScreen.getTotal when the confirm key is pressed in view 1.
     */
    public static void showPayment() {
        instance.rememberCurrent();
        instance.activate();
        view = 1;
        DigitPickerScreen.open(CharacterScreen.getGold(), 10, 65, 130);
    }

    /**
     * Reads a count byte masked to 0 to 255, then that many Rewards, and shows them in view 2 with
     * the selection on row 0.
     */
    public static void loadItems(PacketBuffer buf) {
        resetState();
        // a fresh screen object is shown here; all state is static and shared
        AssociationScreen scr = new AssociationScreen();
        items = new Reward[buf.readByte() & 255];
        for (int i = 0; i < items.length; i++) items[i] = new Reward(buf);

        scr.rememberCurrent();
        scr.activate();
        view = 2;
    }

    private static TextLayout announcement;

    public static void loadAnnouncement(PacketBuffer buf) {
        resetState();
        // The message is laid out once at width 200, the same width update passes when drawing it.
        announcement = new TextLayout(buf.readMessage(), 200);
        instance.rememberCurrent();
        instance.activate();
        view = 3;
    }

    public static void showNameForm() {
        // view is set before the form opens so commandAction can tell which text is coming back:
        // 5 sends sub-command 8, and 6 sends sub-command 7.
        view = 5;
        TextInputScreen.open("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0430\u0441\u0441\u043e\u0446\u0438\u0430\u0446\u0438\u0438", 5, instance);
    }

    public static void showAnnounceForm() {
        view = 6;
        TextInputScreen.open("\u041e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435", 50, instance);
    }

    private static ColoredText[] associations;

    private static byte[] memberCounts;

    public static void loadAssociations(PacketBuffer b) {
        // Unlike the other loaders this does not call resetState, but the selection and scroll
        // offset go back to the first row so an index from an earlier list cannot point past
        // this one.
        selected = 0;
        associationScrollOffset = 0;
        // Masked to 0 to 255; memberCounts is parallel to associations and read at the same index.
        int len = b.readByte() & 255;
        associations = new ColoredText[len];
        memberCounts = new byte[len];
        for (int i = 0; i < len; i++) {
            associations[i] = b.readMessage();
            memberCounts[i] = b.readByte();
        }
        instance.rememberCurrent();
        instance.activate();
        view = 7;
    }

    /**
     * Indexed by the per-entry rank byte in state 4. A rank outside 0..3 throws
     * ArrayIndexOutOfBoundsException when the detail panel draws.
     */
    public static final ColoredText[] ranks = {
            new ColoredText(0xFFFFFF, "\u041F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u0435\u043B\u044C"),
            new ColoredText(0x00FF00, "\u0420\u0443\u043A\u043E\u0432\u043E\u0434\u0438\u0442\u0435\u043B\u0438"),
            new ColoredText(0xFF00FF, "\u0412\u0438\u0446\u0435-\u043F\u0440\u0435\u0437\u0438\u0434\u0435\u043D\u0442"),
            new ColoredText(0xFFFF00, "\u041F\u0440\u0435\u0437\u0438\u0434\u0435\u043D\u0442"),
    };

    /**
     * Draws the view chosen by view; views 5 and 6 have no branch, so nothing is drawn while their
     * text forms are up.
     */
    public final void update() {
        if (view == 0) {
            drawPanelBlue(0, 0, screenWidth, screenHeight);
            drawPanelDark(7, 7, 226, 272);
            drawPanelBlue(9, 9, 222, 32);
            drawShadowedText("\u0424\u043e\u043d\u0434 \u0430\u0441\u0441\u043e\u0446\u0438\u0430\u0446\u0438\u0438", 58,
                    25 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
            drawPanelWhite(100, 13, 120, 20);
            drawImage(goldIcon, 103, 15, Graphics.TOP | Graphics.LEFT);
            drawNumberAligned(216, 16, goldDigits, fund, Graphics.TOP | Graphics.RIGHT);

            drawList(null, entries, selected);

            drawPanelBlue(131, 244, 100, 32);
            drawShadowedText("\u041d\u043e\u043c\u0435\u0440", 151,
                    260 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
            drawPanelWhite(176, 250, 40, 20);
            // The count shows entryCount, which only loadEntries sets; resetState leaves it, so it
            // keeps the value of the last member load.
            drawNumberAligned(196, 253, digitStrip, entryCount, Graphics.TOP | Graphics.HCENTER);
            drawFooter(
                    "\u041e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435",
                    "\u0412\u044b\u0431\u0440\u0430\u0442\u044c",
                    "\u041e\u0442\u043c\u0435\u043d\u0430");
        } else if (view == 1) {
            // notifyParent runs every frame before the payment panel is drawn over the picker
            // opened by showPayment.
            notifyParent();
            drawPanelBlue(25, 97, 190, 120);
            drawPanelWhite(82, 180, 120, 20);
            drawImage(goldIcon, 85, 182, Graphics.TOP | Graphics.LEFT);
            drawShadowedText("\u041D\u0430\u043B\u0438\u0447\u043D\u044B\u0435", 56, 190 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16777215);
            // The character's gold is read again on every frame rather than stored.
            drawNumberAligned(199, 183, goldDigits, CharacterScreen.getGold(), Graphics.TOP | Graphics.RIGHT);
            drawFooter("", "OK", "\u041E\u0442\u043C\u0435\u043D\u0430");
        } else if (view == 2) {
            drawList("\u041f\u0440\u0438\u043c\u0435\u043D\u0438\u0442\u044c", items, selected);
            // With an empty list or a null slot at the selection only the cancel label is shown,
            // matching onActionB, which then sends nothing.
            if (items.length <= 0 || items[selected] == null) {
                drawFooter("", "", "\u041E\u0442\u043C\u0435\u043D\u0430");
            } else {
                drawFooter("\u041F\u0443\u0441\u0442\u043E",
                        "\u041F\u043E\u043B\u0443\u0447\u0438\u0442\u044C",
                        "\u041E\u0442\u043C\u0435\u043D\u0430");
            }
        } else if (view == 4) {
            drawPanelBlue(30, 100, 180, 120);
            drawPanelDark(60, 109, 120, 30);
            // The detail panel reads entries, memberRanks and donations at the same selected
            // index, so selected must be a valid entry index when view 4 is entered.
            drawLabel(entries[selected].name, 120,
                    124 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER);
            drawPanelDark(60, 145, 120, 30);
            drawLabel(ranks[memberRanks[selected]], 120,
                    160 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER);
            drawPanelDark(38, 181, 62, 30);
            drawShadowedText("\u041f\u043e\u0436\u0435\u0440\u0442\u0432\u043e\u0432\u0430\u043d\u0438\u044f", 69,
                    196 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
            drawPanelWhite(109, 185, 92, 20);
            drawImage(goldIcon, 112, 187, Graphics.TOP | Graphics.LEFT);
            drawNumberAligned(198, 188, goldDigits, donations[selected], Graphics.TOP | Graphics.RIGHT);
        } else if (view == 3) {
            drawPanelBlue(0, 0, screenWidth, screenHeight);
            drawPanelDark(5, 5, 230, 274);
            drawPanelWhite(32, 14, 178, 26);
            drawShadowedText("\u041e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u0430\u0441\u0441\u043e\u0446\u0438\u0430\u0446\u0438\u0438", 120, 27 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
            if (announcement != null) {
                // Skipped until a load has set announcement; resetState does not clear it, so a
                // later view 3 shows the last loaded text.
                announcement.drawWrapped(20, 50, 0, 200);
            }
            drawFooter("", "", "\u041d\u0430\u0437\u0430\u0434");
        } else if (view == 7) {
            drawPanelBlue(0, 0, screenWidth, screenHeight);
            drawPanelDark(5, 5, 230, 274);
            drawBar(12, 13, 144);
            drawShadowedText("\u0410\u0441\u0441\u043e\u0446\u0438\u0430\u0446\u0438\u044f", 84, 28 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFF9900);
            drawBar(163, 13, 65);
            drawShadowedText("\u041d\u043e\u043C\u0435\u0440", 195, 28 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFF9900);
            // Last y at which a whole row still fits above y 278.
            int bottom = 278 - getFontHeight();

            // Example: with font height 16, bottom is 262 and rows step 20, so rows are drawn at y
            // 50, 70 and so on up to 250, eleven rows starting from associationScrollOffset.
            for (int y = 50, i = associationScrollOffset; i < associations.length && y <= bottom; i++, y += getFontHeight() + 4) {
                if (selected == i) {
                    // A 5-pixel bar centred vertically on the row marks the selection.
                    fillRect(12, y + (getFontHeight() - 5) / 2, 144, 5, 0x00FF00);
                }
                drawLabel(associations[i], 84, y, Graphics.TOP | Graphics.HCENTER);
                drawPanelWhite(175, y + (getFontHeight() - 20) / 2, 40, 20);
                // Masked so counts 128 to 255 show as positive numbers.
                drawNumberAligned(195, y + (getFontHeight() - 16) / 2 + 1, digitStrip, memberCounts[i] & 255, Graphics.TOP | Graphics.HCENTER);
            }
            drawFooter("", "\u0412\u0441\u0442\u0443\u043F\u0438\u0442\u044C", "\u041E\u0442\u043C\u0435\u043D\u0430");
        }
    }

    public final void onUpKey() {
        // While getState() returns 1 the up key does nothing.
        if (getState() == 1) return;
        // Views 0 and 2 only stop at row 0; view 7 also moves the scroll window up so a row
        // selected above it becomes the first drawn row.
        if (view == 0) {
            selected--;
            if (selected < 0) selected = 0;
        } else {
            if (view == 2) {
                selected--;
                if (selected < 0) selected = 0;
            } else if (view == 7) {
                if (--selected < 0) selected = 0;
                if (selected < this.associationScrollOffset) this.associationScrollOffset = selected;
            }
        }
    }

    public final void onDownKey() {
        // While getState() returns 2 the down key does nothing.
        if (getState() == 2) return;
        if (view == 0) {
            // The bound is length minus one, so an empty list leaves selected at 0.
            if (selected < entries.length - 1) selected++;
        } else {
            if (view == 2) {
                if (selected < items.length - 1) selected++;
            } else if (view == 7) {
                // Example: from offset 0, moving down to rows 1 to 5 leaves the offset alone;
                // reaching row 6 gives 0 + 5 < 6, so the offset becomes 1.
                if (selected < associations.length - 1) {
                    selected++;
                    // The window follows the selection once it is more than 5 rows below the
                    // start. The selection therefore sits at most 5 rows past associationScrollOffset.
                    if (this.associationScrollOffset + 5 < selected) this.associationScrollOffset++;
                }
            }
        }
    }

    /**
     * Confirm key: view 0 opens the member action menu, view 1 sends the picked amount, view 2
     * sends the selected item's id and view 7 sends the selected association's name.
     */
    public final void onActionB() {
        if (view == 0) {
            if (entries.length > 0 && entries[selected] != null) {
                // mode 0 routes the ChoiceScreen result in onChoice to the member action branch.
                mode = 0;
                app.catalog.ChoiceScreen.show(entries[selected].name, labels, this);
            }
        } else {
            if (view == 1) {
                int v = DigitPickerScreen.getTotal();
                // A zero total sends nothing, but the screen still returns to its parent.
                if (v > 0) {
                    // Sub-command 1 carries the amount as one int.
                    PacketBuffer buf = TradeCommands.beginPacket((byte) 7, 1);
                    buf.writeInt(v);
                    TradeCommands.endPacket();
                }
                restoreParent();
            } else if (view == 2) {
                if (items.length > 0 && items[selected] != null) {
                    int id = items[selected].id;
                    // Sub-command 5 carries the selected item's id.
                    PacketBuffer buf = TradeCommands.beginPacket((byte) 7, 5);
                    buf.writeInt(id);
                    TradeCommands.endPacket();
                }
            } else if (view == 7) {
                if (associations.length > 0) {
                    // Sub-command 9; selected must index associations, which the key and tap
                    // handlers keep within the list.
                    PacketBuffer buf = TradeCommands.beginPacket((byte) 7, 9);
                    // The association is identified to the server by its displayed text, written as
                    // UTF-16.
                    String name = new String(associations[selected].getChars());
                    buf.writeUtf16(name);
                    TradeCommands.endPacket();
                }
            }
        }
    }

    /**
     * Soft key: view 0 shows a wait screen and sends sub-command 6 with no payload; view 2 sends
     * sub-command 4 with no payload and returns to the parent screen. Other views ignore it.
     */
    public final void onActionA() {
        if (view == 0) {
            WaitScreen.begin("\u041F\u043E\u043B\u0443\u0447. \u0431\u044E\u043B\u043B\u0435\u0442\u0435\u043D\u044C");
            TradeCommands.beginPacket((byte) 7, 6);
            TradeCommands.endPacket();
        } else if (view == 2) {
            TradeCommands.beginPacket((byte) 7, 4);
            TradeCommands.endPacket();
            restoreParent();
        }
    }

    /**
     * Back key: from the member detail panel it returns to the member list with the lists kept;
     * anywhere else it leaves to the parent screen and clears lists and selection.
     */
    public final void onActionC() {
        if (view == 4) {
            view = 0;
        } else {
            restoreParent();
            resetState();
        }
    }

    /**
     * Member action menu; onChoice acts on offsets 0 to 3, and offset 4, the last label, matches
     * no branch and does nothing.
     */
    private static final String[] labels = {
            "\u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440",
            "\u0427\u0430\u0442",
            "\u041d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435",
            "\u0412\u044b\u0441\u044b\u043b\u043a\u0430",
            "\u041e\u0442\u043C\u0435\u043d\u0430"};
    /**
     * Member count drawn in view 0, set only by loadEntries.
     */
    private static int entryCount = 0;
    /**
     * Selected row, shared by every list view and used as the index into entries, items and
     * associations.
     */
    private static int selected;
    /**
     * Current view: 0 members, 1 payment, 2 items, 3 announcement, 4 member detail, 5 and 6 text
     * forms, 7 associations.
     */
    private static int view;
    /**
     * Set before a menu opens and read back in onChoice; only onActionB in view 0 sets it back to
     * 0, so it keeps 1 or 2 after those menus.
     */
    private static int mode;
    /**
     * First association row drawn in view 7, moved by the up and down keys.
     */
    private static int associationScrollOffset;

    // Choice callback: mode 0 is the member action menu, mode 1 the rank menu, mode 2 the expel confirmation
    public final void onChoice(int offset) {
        if (mode == 0) {
            Reward reward = entries[selected];

            // Offset 0 switches to the detail panel, which the back key leaves to view 0.
            if (offset == 0) {
                view = 4;
            } else if (offset == 1) {
                MessageEditor.open(reward.name.getText(), 2);
            } else if (offset == 2) {
                // The rank menu's first three options line up with ranks 0 to 2; offset 3 is the
                // last option and sends nothing.
                mode = 1;
                String[] opts = {
                        "\u041f\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u0435\u043B\u044C",
                        "\u0420\u0443\u043A\u043E\u0432\u043E\u0434\u0438\u0442\u0435\u043B\u0438",
                        "\u0412\u0438\u0446\u0435-\u043F\u0440\u0435\u0437\u0438\u0434\u0435\u043D\u0442",
                        "\u041E\u0442\u043C\u0435\u043D\u0430"};
                app.catalog.ChoiceScreen.show(reward.name, opts, this);
            } else if (offset == 3) {
                mode = 2;
                String name = new String(reward.name.getChars());

                String prompt = "\u0412\u044B \u0445\u043E\u0442\u0438\u0442\u0435" + name + "\u0418\u0441\u043A\u043B\u044E\u0447\u0438\u0442\u044C \u0438\u0437 \u0430\u0441\u0441\u043E\u0446\u0438\u0430\u0446\u0438\u0438?";
                String[] opts = {
                        "\u041D\u0435\u0442",
                        "\u0414\u0430"};
                // The confirmation returns through onChoice with mode 2; only offset 1, the second
                // option, sends the packet.
                TextListScreen.show(prompt, opts, this);
            }
        } else if (mode == 1) {
            // Example: picking the second rank option gives offset 1, so sub-command 2 carries the
            // member id and rank byte 1.
            if (offset < 3) {
                int id = entries[selected].id;
                PacketBuffer buf = TradeCommands.beginPacket((byte) 7, 2);
                buf.writeInt(id);
                buf.writeByte((byte) offset);
                TradeCommands.endPacket();
            }
        } else if (mode == 2 && offset == 1) {
            int id = entries[selected].id;
            // Sub-command 3 carries only the member id.
            PacketBuffer buf = TradeCommands.beginPacket((byte) 7, 3);
            buf.writeInt(id);
            TradeCommands.endPacket();
        }
    }

    /**
     * Selection and scroll go back to the first row so an index from an earlier list cannot point
     * past a shorter new one. fund, entryCount, announcement and view are left as they were.
     */
    private static void resetState() {
        AssociationScreen.entries = null;
        memberRanks = null;
        donations = null;
        AssociationScreen.items = null;
        AssociationScreen.associations = null;
        memberCounts = null;
        AssociationScreen.selected = 0;
        associationScrollOffset = 0;
    }

    /**
     * Runs for any command from the text form, whatever cmd is; view still holds the value set by
     * the form opener. Each call sends the current text again, and other views ignore it.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (view == 5) {
            String input = TextInputScreen.getText();
            PacketBuffer buf = TradeCommands.beginPacket((byte) 7, 8);
            buf.writeUtf16(input);
            TradeCommands.endPacket();
        } else if (view == 6) {
            String input = TextInputScreen.getText();
            PacketBuffer buf = TradeCommands.beginPacket((byte) 7, 7);
            buf.writeUtf16(input);
            TradeCommands.endPacket();
        }
    }

    public final void onPointerPressed(int x, int y) {
        // Presses are passed straight to the shared touch handling; row selection happens on
        // release.
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        int idx;
        // A negative row from getVisibleRow means the touch missed the rows, and only the shared
        // release handling runs.
        if ((idx = getVisibleRow(y)) >= 0) {
            if (view == 2) {
                int i = getScrollOffset() + idx;
                if (selected == i) {
                    // Tapping the row already selected calls setState(6); a first tap only moves
                    // the selection.
                    setState(6);
                } else if (i < items.length && items[i] != null) {
                    selected = i;
                }
            } else if (view == 7) {
                // The association rows scroll with associationScrollOffset and are bounded by the associations array.
                int i = associationScrollOffset + idx;
                if (selected == i) {
                    setState(6);
                } else if (i < associations.length) {
                    selected = i;
                }
            } else if (view == 0 || view == 4) {
                // Views 0 and 4 both map taps onto entries with getScrollOffset, so a tap in view
                // 4 also changes the member that the detail panel draws.
                int i = getScrollOffset() + idx;
                if (selected == i) {
                    setState(6);
                } else if (i < entries.length && entries[i] != null) {
                    selected = i;
                }
            }
        }
        // Runs after every release, whether or not a row was hit.
        handleTouchRelease(x, y);
    }
}
