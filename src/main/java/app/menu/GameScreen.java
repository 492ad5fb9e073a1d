/*
 * Runs the field view. While a map is pending, update draws a growing black box and then a loading
 * message. Otherwise it draws the map with an optional clock, a blinking notice icon, a
 * name-and-coordinates banner, clan members and a byte, frame-time and memory readout. After
 * either, it draws the shrinking box that ends a transition. openMap starts a transition only when
 * the map changes, and the fade flags block keys until it ends. Popups sit in a 32-slot ring that
 * drawPopups scrolls up through the bottom band, dropping the head once it has passed.
 */
package app.menu;

import app.battle.BattleScreen;
import app.catalog.WaitScreen;
import app.io.NetworkManager;
import app.screen2.CharacterScreen;
import app.screen2.ClanScreen;
import app.screen2.NearbyPlayersMenu;
import core.Avatar;
import core.ColoredText;
import core.MainCanvas;
import core.MapView;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends core.GameScreen {

    private static Runtime runtime = Runtime.getRuntime();
    private static int fadeInStep = 0;
    private static int fadeOutStep = 0;
    /**
     * fadingIn starts true and only the transition block clears it, so until openMap first runs
     * the screen grows a box and then shows the loading message.
     */
    private static boolean fadingIn = true;
    private static boolean transitionActive = false;
    private static core.GameScreen instance = new GameScreen();
    private static Avatar player;
    private static ColoredText mapName;
    private static boolean showRoute = false;
    private static boolean showTime = false;
    /**
     * Popup ring of 32 title and text pairs; popupHead indexes the oldest entry and popupCount
     * counts the live ones.
     */
    private static core.TextLayout[] popups = new core.TextLayout[32];
    private static ColoredText[] popupTitles = new ColoredText[32];
    private static int popupHead = 0;
    private static int popupCount = 0;
    /**
     * Updates left for the name and coordinates banner; whether it is positive also decides what
     * action C does.
     */
    private static int messageTimer;
    private static Image shadeTile;
    private static int popupY = -1;

    public static void openMap(ColoredText name, int tilesetId, int mapId, int tileX, int tileY) {
        player.placeAt(tileX, tileY);
        // The player is placed even when the map is unchanged; only a different map id, or map 38
        // every time, starts a load and a fade.
        if (mapId != MapView.getMapId() || MapView.getMapId() == 38) {
            fadingIn = true;
            MapView.loadMap(player, tilesetId, mapId);
            mapName = name;
            transitionActive = true;
            // Shows the map name and position banner for 50 updates.
            messageTimer = 50;

            if (BattleScreen.isReloadNeeded()) {
                instance.activate();
            }
        }
    }

    public static void reloadMap() {
        instance.activate();
    }

    public static void setPlayer(Avatar avatar) {
        player = avatar;
    }

    public static ColoredText getMapName() {
        return mapName;
    }

    public static void setShowRoute(boolean enabled) {
        showRoute = enabled;
    }

    public static void setShowTime(boolean enabled) {
        showTime = enabled;
    }

    public static void addPopup(ColoredText title, core.TextLayout layout) {
        // ring buffer: when full, the oldest entry is overwritten
        int at = (popupHead + popupCount) % popups.length;

        popupTitles[at] = title;
        popups[at] = layout;

        // When the ring is full the write went into the head slot, so the head moves on. With head
        // 5 and 32 live entries, slot 5 is overwritten and head becomes 6.
        if (popupCount == popups.length) {
            popupHead = (popupHead + 1) % popups.length;
        } else {
            popupCount++;
        }
    }

    static {
        int[] data = new int[400];

        for (int i = 0; i < data.length; i++) {
            data[i] = 0x7F000000; // half-transparent black
        }

        shadeTile = Image.createRGBImage(data, 20, 20, true);
    }

    public final void update() {
        if (fadingIn) {
            if (fadeInStep < 12) {
                fadeInStep++;
                // The box is centered and grows by a twelfth per step; on a 240-wide screen, step
                // 6 gives a 120-wide box at x 60.
                fillRect((screenWidth - screenWidth / 12 * fadeInStep) / 2, (screenHeight - screenHeight / 12 * fadeInStep) / 2, (screenWidth / 12 * fadeInStep), (screenHeight / 12 * fadeInStep), 0);
            } else {
                // Seen only while no transition is active; otherwise the block below clears
                // fadingIn in the same update that reaches step 12.
                WaitScreen.drawWait("Загрузка карты");
            }
        } else {
            MapView.drawMap();

            if (showTime) {
                long now;

                // The clock is read at most once per 10 seconds, and lastClockMillis starts at 0,
                // so the first update reads it.
                if ((now = System.currentTimeMillis()) - lastClockMillis > 10000) {
                    lastClockMillis = now;

                    Calendar calendar = Calendar.getInstance();
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);
                }

                if (clockImage == null) {
                    try {
                        clockImage = Image.createImage("/time.png");
                    } catch (IOException e) {
                    }
                }

                drawImage(clockImage, 86, 0, Graphics.TOP | Graphics.LEFT);

                // Hours are right-aligned with a leading 0 just left of a single digit, and
                // minutes are left-aligned after a leading 0. 9:05 draws 0 ending at 107, 9 ending
                // at 115, 0 at 127 and 5 at 135.
                if (hour < 10) {
                    drawNumberAligned(107, 9, smallDigits, 0, Graphics.TOP | Graphics.RIGHT);
                }

                drawNumberAligned(115, 9, smallDigits, hour, Graphics.TOP | Graphics.RIGHT);

                if (minute < 10) {
                    drawNumberAligned(127, 9, smallDigits, 0, Graphics.TOP | Graphics.LEFT);
                    drawNumberAligned(135, 9, smallDigits, minute, Graphics.TOP | Graphics.LEFT);
                } else {
                    drawNumberAligned(127, 9, smallDigits, minute, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                clockImage = null;
            }

            // Pending clan applications for role 1 take priority over unread mail, in the same
            // order action C checks them.
            if (player.getClanRole() == 1 && ClanScreen.getApplicantCount() > 0) {
                if (MainCanvas.isBlinkOn()) {
                    drawImage(iconGrid[5], 216, 296, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (CharacterScreen.inbox.messageCount() > 0 && MainCanvas.isBlinkOn()) {
                drawImage(iconGrid[3], 216, 296, Graphics.TOP | Graphics.HCENTER);
            }

            // Drawn and counted down once per update while positive, so a timer of 50 lasts 50
            // updates.
            if (messageTimer > 0) {
                drawPanelOrange(0, 0, screenWidth, 28);
                drawPanelWhite(3, 2, 96, 22);
                drawPlainLabel(mapName, 50, 14 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0);
                drawPanelWhite(197, 2, 40, 22);
                drawPanelWhite(130, 2, 40, 22);
                drawShadowedText("X", 116, 14 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
                drawShadowedText("Y", 183, 14 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
                drawNumberAligned(150, 6, digitStrip, player.getCellX(), Graphics.TOP | Graphics.HCENTER);
                drawNumberAligned(217, 6, digitStrip, player.getCellY(), Graphics.TOP | Graphics.HCENTER);
                messageTimer--;
            }

            if (CharacterScreen.getAvatar().getClanRole() != 0) {
                ClanScreen.paintMembers();
            }

            if (showRoute) {
                // All four numbers start 2 pixels past the width of the first label. Each row sits
                // a multiple of the font height above the bottom. (getFontHeight() - 14) / 2
                // shifts the number down by half the gap between the font height and 14. The byte
                // and memory figures are shifted right by 10, that is, divided by 1024.
                int x = getFont().stringWidth("Расход:") + 2;

                drawShadowedText("Расход:", 0, screenHeight - (getFontHeight() << 2), Graphics.TOP | Graphics.LEFT, 0xFF9900);
                drawNumberAligned(x, screenHeight - (getFontHeight() << 2) + (getFontHeight() - 14) / 2, digitStrip, NetworkManager.bytesCounted >> 10, Graphics.TOP | Graphics.LEFT);

                drawShadowedText("Скорость:", 0, screenHeight - (getFontHeight() * 3), Graphics.TOP | Graphics.LEFT, 0xFF9900);
                drawNumberAligned(x, screenHeight - (getFontHeight() * 3) + (getFontHeight() - 14) / 2, digitStrip, MainCanvas.getFrameTime(), Graphics.TOP | Graphics.LEFT);

                drawShadowedText("Память:", 0, screenHeight - (getFontHeight() << 1), Graphics.TOP | Graphics.LEFT, 0xFF9900);
                drawNumberAligned(x, screenHeight - (getFontHeight() << 1) + (getFontHeight() - 14) / 2, digitStrip, (int) runtime.totalMemory() >> 10, Graphics.TOP | Graphics.LEFT);

                drawShadowedText("Излишки:", 0, screenHeight - getFontHeight(), Graphics.TOP | Graphics.LEFT, 0xFF9900);
                drawNumberAligned(x, screenHeight - getFontHeight() + (getFontHeight() - 14) / 2, digitStrip, (int) runtime.freeMemory() >> 10, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The fade-out starts in the same update as the last fade-in step. fadeInStep is reset so
        // the next openMap grows the box from 0.
        if (transitionActive && (!fadingIn || fadeInStep >= 12)) {
            fadingIn = false;
            fadeInStep = 0;

            if (fadeOutStep < 12) {
                fadeOutStep++;
                // The box shrinks toward the center by a twelfth per step; on a 240-wide screen,
                // step 3 gives a 180-wide box at x 30.
                fillRect(((screenWidth / 12) * fadeOutStep) / 2, ((screenHeight / 12) * fadeOutStep) / 2, screenWidth - ((screenWidth / 12) * fadeOutStep), screenHeight - ((screenHeight / 12) * fadeOutStep), 0);
            } else {
                // The call after the twelfth shrink ends the transition, which lets keys through
                // again.
                transitionActive = false;
                fadeOutStep = 0;
            }
        }
    }

    private static long lastClockMillis;
    private static Image clockImage;
    private static int hour;
    private static int minute;

    public static void drawPopups(int x, int y, int width, int height) {
        if (popupCount > 0) {
            // Popups live in the band from y 240 to 320, shaded by twelve by four tiles of 20
            // pixels.
            setClipRect(0, 240, 240, 80);

            for (int py = 240; py < 320; py += 20) {
                for (int px = 0; px < 240; px += 20) {
                    drawImage(shadeTile, px, py, Graphics.TOP | Graphics.LEFT);
                }
            }

            int i = 0;
            int py = popupY;
            int slot;

            // From popupY, each popup takes one font row for its title plus the height drawWrapped
            // returns for its text. The loop stops once y passes the bottom of the band.
            while (py < 320) {
                slot = (popupHead + i) % popups.length;

                // An empty slot marks the end of the live entries; adding screenHeight pushes y
                // past 320 to stop the loop.
                if (popupTitles[slot] == null || popups[slot] == null) {
                    py += screenHeight;
                } else {
                    drawShadowedChars(popupTitles[slot].getChars(), 0, py, Graphics.TOP | Graphics.LEFT, 0xFFFF00, 0);
                    py += getFontHeight() + popups[slot].drawWrapped(0, py + getFontHeight(), 0, 340);
                }

                i++;
            }

            // the oldest popup has scrolled out of view: drop it
            if (240 - popupY >= popups[popupHead].getLineCount() * getFontHeight() + getFontHeight()) {
                // With a 16-pixel font and a 2-line popup, removal happens once popupY has fallen
                // to 192, 48 pixels above the band.
                popupCount--;
                popups[popupHead] = null;
                popupTitles[popupHead] = null;
                popupHead = (popupHead + 1) % popups.length;
                popupY = 240;
            }

            popupY--;
            setClipRect(0, 0, screenWidth, screenHeight);
        } else {
            // With nothing queued, the next popup starts at the bottom edge and scrolls up into
            // view.
            popupY = 320;
        }
    }

    public final void onUpKey() {
        // Movement is blocked during fades and while getClanRole() is 2.
        if (fadingIn || transitionActive || player.getClanRole() == 2) {
            return;
        }

        MapView.moveUp();
    }

    public final void onDownKey() {
        if (fadingIn || transitionActive || player.getClanRole() == 2) {
            return;
        }

        MapView.moveDown();
    }

    public final void onLeftKey() {
        if (fadingIn || transitionActive || player.getClanRole() == 2) {
            return;
        }

        MapView.moveLeft();
    }

    public final void onRightKey() {
        if (fadingIn || transitionActive || player.getClanRole() == 2) {
            return;
        }

        MapView.moveRight();
    }

    public final void onActionA() {
        // Actions are held back only by the fade; movement is also blocked by clan role 2.
        if (fadingIn || transitionActive) {
            return;
        }

        MainMenu.reload();
    }

    public final void onActionC() {
        if (fadingIn || transitionActive) {
            return;
        }

        // Checks clan applicants for role 1, then unread mail, then the full map while the banner
        // shows; otherwise the banner is shown again. With no notices, two presses show the banner
        // and then open the map.
        if (player.getClanRole() == 1 && ClanScreen.getApplicantCount() > 0) {
            ClanScreen.openApplicants();
        } else if (CharacterScreen.inbox.messageCount() > 0) {
            CharacterScreen.inbox.refresh();
        } else if (messageTimer > 0) {
            MapScreen.setup(player, MapView.getTilesetId(), MapView.getTileLayer(), MapView.getCollisionLayer(), MapView.getObjectGrid());
        } else {
            messageTimer = 50;
        }
    }

    public final void onActionB() {
        if (fadingIn || transitionActive) {
            return;
        }

        NearbyPlayersMenu.loadNearbyPlayers();
    }

    public final void onPointerPressed(int x, int y) {
    }

    public final void onPointerReleased(int x, int y) {
        // The screen is split into halves at x 120; x 120 matches the left test first, so it
        // selects state 5.
        if (x >= 0 && x <= 120 && y >= 0 && y <= 320) {
            setState(5);
        } else if (x >= 120 && x <= 240 && y >= 0 && y <= 320) {
            setState(7);
        }
    }
}
