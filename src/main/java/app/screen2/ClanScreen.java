/*
 * Runs the clan screen as one shared instance over static state: a three-slot member list, a
 * ten-slot applicant list and a 32-slot search list, with a message bubble per member slot. open
 * picks a starting view from the player's clan role, and menu picks come back through onChoice,
 * which either shows a list or fills the search list from the avatars on the map. The cursor moves
 * only between filled slots. Button B sends a RankingCommands packet with category 5 and a
 * sub-code chosen by mode, then clears the acted-on slot locally. Every packet is built between
 * beginPacket and endPacket.
 */
package app.screen2;

import app.catalog.ChoiceScreen;
import app.catalog.MessageScreen;
import app.io.PacketBuffer;
import core.Avatar;
import core.ColoredText;
import core.Drawable;
import core.GameScreen;
import core.MapView;
import core.MessageBubble;
import core.Reward;
import core.TextLayout;
import ranking.RankingCommands;

import java.util.Enumeration;

/**
 * Clan screen with five modes. 0 lists clans found nearby, 1 members and 2 applicants. Modes 3 and
 * 4 only route onChoice choices from the clan and recruit menus.
 */
public final class ClanScreen extends GameScreen implements Drawable {
    private static final ColoredText clanTitle = new ColoredText(0xFF9900, "Клан");
    private static final String[] actionLabels = {"Клан", "Применить", "Отмена"};
    private static final String[] recruitLabels = {"Вступить в клан", "Создать клан", "Отмена"};
    /**
     * The single instance that ChoiceScreen calls back through onChoice and that is activated for
     * the list views.
     */
    private static ClanScreen instance = new ClanScreen();
    /**
     * Empty slots stay null and are never compacted, so index i here always pairs with bubbles[i].
     */
    private static Reward[] members = new Reward[3];
    private static Reward[] applicants = new Reward[10];
    private static Reward[] searchResults = new Reward[32];
    /**
     * bubbles[i] belongs to members[i] and shows that member's message bubble.
     */
    private static MessageBubble[] bubbles = new MessageBubble[]{new MessageBubble(), new MessageBubble(),
            new MessageBubble()};
    /**
     * Raised by addMember, lowered by a kick in onActionB and zeroed by clearAll.
     */
    private static int memberCount = 0;
    /**
     * Next free index while onChoice fills searchResults, and the number of results once it
     * finishes.
     */
    private static int searchCount = 0;
    private static int mode;
    /**
     * Index into the list that mode shows; it indexes that array directly, so it must stay within
     * that array's length.
     */
    private static int cursor;
    private static int applicantCount;

    public static void open() {
        // Clan role 1 gets the clan menu and 2 goes straight to the member list. Anything else
        // gets the join/create menu with all lists cleared.
        if (CharacterScreen.getAvatar().getClanRole() == 1) {
            ChoiceScreen.show(clanTitle, actionLabels, instance);
            mode = 3;
        } else if (CharacterScreen.getAvatar().getClanRole() == 2) {
            openMembers();
        } else {
            ChoiceScreen.show(clanTitle, recruitLabels, instance);
            mode = 4;
            // Clearing here means a player without role 1 or 2 starts with no member, applicant or
            // search entries left from an earlier session.
            clearAll();
        }
    }

    // mode 1
    private static void openMembers() {
        cursor = 0;

        for (int i = 0; i < members.length; ++i) {
            if (members[i] != null) {
                cursor = i;
                break;
            }
        }

        mode = 1;
        // rememberCurrent is called before activate here, as everywhere this screen is shown.
        instance.rememberCurrent();
        instance.activate();
    }

    // mode 2
    public static void openApplicants() {
        cursor = 0;

        for (int i = 0; i < applicants.length; ++i) {
            if (applicants[i] != null) {
                cursor = i;
                break;
            }
        }

        mode = 2;
        instance.rememberCurrent();
        instance.activate();
    }

    /**
     * A reward whose id is already listed is ignored. Otherwise it takes the first null slot, so
     * with {A, null, B} a new C lands at index 1. When all three slots are full it is dropped
     * without notice.
     */
    public static void addMember(Reward reward) {
        int i;
        for (i = 0; i < members.length; ++i) {
            if (members[i] != null && members[i].id == reward.id) {
                return;
            }
        }

        for (i = 0; i < members.length; ++i) {
            if (members[i] == null) {
                members[i] = reward;
                ++memberCount;
                return;
            }
        }

    }

    /**
     * Clears only the first slot whose id matches; bubbles[i] is left untouched.
     */
    public static void removeMember(int id) {
        for (int i = 0; i < members.length; ++i) {
            if (members[i] != null && members[i].id == id) {
                members[i] = null;
                return;
            }
        }

    }

    /**
     * Same duplicate check and first-free-slot rule as addMember, over ten slots.
     */
    public static void addApplicant(Reward reward) {
        int i;
        for (i = 0; i < applicants.length; ++i) {
            if (applicants[i] != null && applicants[i].id == reward.id) {
                return;
            }
        }

        for (i = 0; i < applicants.length; ++i) {
            if (applicants[i] == null) {
                applicants[i] = reward;
                ++applicantCount;
                return;
            }
        }

    }

    /**
     * Looks a member up by id and starts that slot's bubble with the text. Returns false when no
     * member has the id, so the caller can show the text some other way.
     */
    public static boolean dispatchToMember(int id, TextLayout text) {
        for (int i = 0; i < members.length; ++i) {
            if (members[i] != null && members[i].id == id) {
                bubbles[i].start(text, 3);
                return true;
            }
        }

        return false;
    }

    public static int getApplicantCount() {
        return applicantCount;
    }

    /**
     * Draws only filled slots, top-down from y=22 in 22-pixel steps (a 20-pixel framed icon plus a
     * 2-pixel gap), so gaps leave no space. For {A, null, B}, A is drawn at y=22 and B at y=44.
     * Only drawn bubbles are ticked.
     */
    public static void paintMembers() {
        int y = 22;

        for (int i = 0; i < members.length; ++i) {
            if (members[i] != null) {
                GameScreen.drawFramedRect(0, y, 20, 20, 1, 0xFF9900, 0);
                drawSlotIcon(members[i].sprite, 0, y);
                bubbles[i].draw(21, y, 80, getFontHeight(), false);
                bubbles[i].tick();
                y += 22;
            }
        }

    }

    /**
     * The middle footer label is shown only when onActionB would act on the cursor slot, under the
     * same conditions. Modes 3 and 4 draw nothing here.
     */
    public final void update() {
        if (mode == 0) {
            drawList("Список клана", searchResults, cursor);
            if (searchResults[cursor] != null) {
                this.drawFooter("", "Вступить", "Отмена");
            } else {
                this.drawFooter("", "", "Отмена");
            }
        } else if (mode == 1) {
            drawList("Клан", members, cursor);
            if (members[cursor] != null && CharacterScreen.getAvatar().getClanRole() == 1) {
                this.drawFooter("Покинуть клан", "Kick", "Отмена");
            } else {
                this.drawFooter("Покинуть клан", "", "Отмена");
            }
        } else if (mode == 2) {
            drawList("Применить", applicants, cursor);
            if (applicants[cursor] != null) {
                this.drawFooter("Пусто", "Вступить", "Отмена");
            } else {
                this.drawFooter("Пусто", "", "Отмена");
            }
        }

    }

    /**
     * In state 1 the key does nothing. Otherwise the cursor jumps to the nearest filled slot above
     * it and stays put if there is none.
     */
    public final void onUpKey() {
        if (this.getState() == 1) {
        }
        else if (mode == 0) {
            int i;
            for (i = cursor - 1; i >= 0; --i) {
                if (searchResults[i] != null) {
                    cursor = i;
                    break;
                }
            }
        } else if (mode == 1) {
            int i;
            for (i = cursor - 1; i >= 0; --i) {
                if (members[i] != null) {
                    cursor = i;
                    break;
                }
            }
        } else if (mode == 2) {
            int i;
            for (i = cursor - 1; i >= 0; --i) {
                if (applicants[i] != null) {
                    cursor = i;
                    break;
                }
            }
        }

    }

    /**
     * Mirror of onUpKey: state 2 ignores the key, and otherwise the cursor moves to the next
     * filled slot below.
     */
    public final void onDownKey() {
        if (this.getState() == 2) {
        }
        else if (mode == 0) {
            int i;
            for (i = cursor + 1; i < searchResults.length; ++i) {
                if (searchResults[i] != null) {
                    cursor = i;
                    break;
                }
            }
        } else if (mode == 1) {
            int i;
            for (i = cursor + 1; i < members.length; ++i) {
                if (members[i] != null) {
                    cursor = i;
                    break;
                }
            }
        } else if (mode == 2) {
            int i;
            for (i = cursor + 1; i < applicants.length; ++i) {
                if (applicants[i] != null) {
                    cursor = i;
                    break;
                }
            }
        }

    }

    /**
     * In mode 1, sends sub-code 4 with no payload, reloads the map and empties the member slots.
     * In mode 2, empties the applicants locally without sending anything. Other modes ignore A.
     */
    public final void onActionA() {
        if (mode == 1) {
            RankingCommands.beginPacket((byte) 5, 4);
            RankingCommands.endPacket();
            app.menu.GameScreen.reloadMap();

            for (int i = 0; i < members.length; ++i) {
                members[i] = null;
            }

        } else if (mode == 2) {
            for (int i = 0; i < applicants.length; ++i) {
                applicants[i] = null;
            }

            applicantCount = 0;
        }
    }

    public final void onActionC() {
        this.restoreParent();
    }

    /**
     * Each mode sends its own sub-code followed by the id of the reward under the cursor: 3 for a
     * clan from the search, 2 to kick a member (clan role 1 only) and 1 for an applicant. Nothing
     * is sent when the cursor slot is empty.
     */
    public final void onActionB() {
        if (mode == 0) {
            drawList("Список клана", searchResults, cursor);
            if (searchResults[cursor] != null) {
                PacketBuffer packet = RankingCommands.beginPacket((byte) 5, 3);
                packet.writeInt(searchResults[cursor].id);
                RankingCommands.endPacket();
                MessageScreen.enqueue(new ColoredText(0xFFFF00, "Подождите разрешение капитана"));
                app.menu.GameScreen.reloadMap();
                // Once the search list is emptied, the cursor slot is null, so update stops
                // offering the join label.
                clearAll();
            }
        } else if (mode == 1) {
            drawList("Клан", members, cursor);
            if (members[cursor] != null && CharacterScreen.getAvatar().getClanRole() == 1) {
                PacketBuffer packet = RankingCommands.beginPacket((byte) 5, 2);
                packet.writeInt(members[cursor].id);
                RankingCommands.endPacket();
                // The slot is cleared as soon as the packet is sent, without waiting for any
                // reply.
                members[cursor] = null;
                --memberCount;
            }
        } else if (mode == 2) {
            drawList("Применить, чтобы вступить в таблицу", applicants, cursor);
            if (applicants[cursor] != null) {
                PacketBuffer packet = RankingCommands.beginPacket((byte) 5, 1);
                packet.writeInt(applicants[cursor].id);
                RankingCommands.endPacket();
                applicants[cursor] = null;
                --applicantCount;
            }
        }

    }

    /**
     * In mode 3, index 0 opens members and 1 opens applicants; any other index does nothing. In
     * mode 4 all lists are cleared first, then index 0 runs a search and index 1 creates a clan.
     */
    public final void onChoice(int index) {
        if (mode == 3) {
            if (index == 0) {
                openMembers();
            } else if (index == 1) {
                openApplicants();
            }
        } else if (mode == 4) {
            clearAll();
            if (index == 0) {
                cursor = 0;
                searchCount = 0;
                // The cast below shows that the keys of the map's avatar table are the Avatar
                // objects themselves.
                Enumeration avatars = MapView.getAvatars().keys();

                // Only map avatars whose clan role is 1 are listed, at most 32, in enumeration order.
                while (avatars.hasMoreElements() && searchCount < searchResults.length) {
                    Avatar avatar;
                    if ((avatar = (Avatar) avatars.nextElement()).getClanRole() == 1) {
                        searchResults[searchCount++] = avatar.getInfo();
                    }
                }

                mode = 0;
                instance.rememberCurrent();
                instance.activate();
            } else if (index == 1) {
                RankingCommands.beginPacket((byte) 5, 0);
                RankingCommands.endPacket();
                // After the create request, the player's own info is added locally as the first
                // member.
                addMember(CharacterScreen.getAvatar().getInfo());
                app.menu.GameScreen.reloadMap();
            }
        }

    }

    /**
     * searchCount is not reset here; onChoice resets it before each search.
     */
    private static void clearAll() {
        int i;
        for (i = 0; i < members.length; ++i) {
            members[i] = null;
        }

        memberCount = 0;

        for (i = 0; i < applicants.length; ++i) {
            applicants[i] = null;
        }

        applicantCount = 0;

        for (i = 0; i < searchResults.length; ++i) {
            searchResults[i] = null;
        }

    }

    public final void onPointerPressed(int x, int y) {
        this.handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        int item;
        // Tapping the item under the cursor sets state 6. Another item only moves the cursor, and
        // only if that slot of the shown list is filled.
        if ((item = this.getVisibleRow(y)) >= 0) {
            // The visible row plus the scroll offset gives the list index, so row 2 with offset 5
            // is slot 7.
            int index = this.getScrollOffset() + item;
            // Matches the list update draws; modes 3 and 4 fall through to applicants.
            Reward[] shown = mode == 0 ? searchResults : mode == 1 ? members : applicants;
            if (cursor == index) {
                GameScreen.setState(6);
            } else if (index < shown.length && shown[index] != null) {
                cursor = index;
            }
        }

        // The strip from y=280 to 320 is split into three zones, x 0–90, 91–150 and 151–240, which
        // set states 5, 6 and 7.
        if (x >= 0 && x <= 90 && y >= 280 && y <= 320) {
            GameScreen.setState(5);
        } else if (x >= 91 && x <= 150 && y >= 280 && y <= 320) {
            GameScreen.setState(6);
        } else if (x >= 151 && x <= 240 && y >= 280 && y <= 320) {
            GameScreen.setState(7);
        }

        // Runs after the state has been set from the tap position.
        this.handleTouchRelease(x, y);
    }

}
