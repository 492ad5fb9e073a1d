/*
 * Shows a card, two counters and four selectable rows, and sends the chosen row to the server. All
 * state lives in static fields: load and updateField fill them from packets, and update reads them
 * every frame. Keys and taps move _cursor over the rows 0..3. onActionB then acts on the selected
 * row. onActionA sends an object choice and reloads the map. onActionC only reloads the map. The
 * target text is set in two places: by load when the packet gives non-negative coordinates, and by
 * choosing row 2.
 */
package app.screen2;

import app.catalog.MessageScreen;
import app.catalog.WaitScreen;
import app.io.PacketBuffer;
import battle.BattleCommands;
import core.ColoredText;
import core.GameScreen;
import shop.ShopCommands;

import javax.microedition.lcdui.Graphics;

public final class BusStopScreen extends GameScreen {

    /**
     * The only instance. Because every field is static, load and updateField can change what it
     * draws at any time, active or not.
     */
    private static BusStopScreen instance = new BusStopScreen();

    /**
     * A _busId below zero makes start show a message instead of the screen. It begins at 0, so
     * start opens the screen even before any load has run.
     */
    private static byte _busId = 0;
    private static byte _oil = 0;
    private static byte _stock = 0;
    /**
     * Selected row. The key handlers keep it in 0..3, and taps only set values in that range. Rows
     * 0 and 1 send a request, row 2 sets the point, and row 3 sends.
     */
    private static byte _cursor = 0;
    private static ColoredText _targetMap;
    private static ColoredText _targetCell;

    private BusStopScreen() {
    }

    /**
     * Reads bus id, oil, stock, x and y as single bytes in that order. A message follows only when
     * both x and y are non-negative, so the reads must stay in step with the packet. If either
     * coordinate is negative, _targetMap and _targetCell keep their old values.
     */
    public static void load(PacketBuffer buffer) {

        _busId = buffer.readByte();
        _oil = buffer.readByte();
        _stock = buffer.readByte();

        int x = buffer.readByte();
        int y = buffer.readByte();

        if (x >= 0 && y >= 0) {
            _targetMap = buffer.readMessage();

            // Formats the cell so that x 12 and y 5 give "(X12,Y5)". onActionB builds the same
            // text for the avatar's own cell.
            StringBuffer sb = new StringBuffer();
            sb.append("(X");
            sb.append(x);
            sb.append(',');
            sb.append('Y');
            sb.append(y);
            sb.append(')');

            _targetCell = new ColoredText(0xffffff, sb.toString());
        }
    }

    public static void start() {
        // Opens the screen for any _busId of zero or more; only a negative id queues the message
        // instead.
        if (_busId >= 0) {
            instance.activate();
        } else {
            MessageScreen.enqueue(new ColoredText(0xffffff, "У вас нет автомобиля"));
        }
    }

    public static void updateField(byte index, byte value) {
        // Index 0 replaces _stock and index 1 replaces _busId. Any other index is ignored, and
        // _oil is changed only by load.
        if (index == 0) {
            _stock = value;
        } else if (index == 1) {
            _busId = value;
        }
    }

    public final void onUpKey() {
        // The cursor does not move while getState() is 1. onDownKey has the same guard for state
        // 2.
        if (getState() == 1) {
            return;
        }

        if (_cursor > 0) {
            _cursor--;
        }
    }

    public final void onDownKey() {
        if (getState() == 2) {
            return;
        }

        if (_cursor < 3) {
            _cursor++;
        }
    }

    public final void onActionA() {

        // The second argument is 2 when the avatar's getVehicle() is zero or more, and 1
        // otherwise. In both cases the packet is ended, and A always finishes with reloadMap.
        if (CharacterScreen.getAvatar().getVehicle() >= 0) {
            BattleCommands.sendObjectChoice(0, 2);
            BattleCommands.endPacket();
        } else {
            BattleCommands.sendObjectChoice(0, 1);
            BattleCommands.endPacket();
        }

        // The fully qualified name is needed because the simple name GameScreen refers to the
        // imported core.GameScreen.
        app.menu.GameScreen.reloadMap();
    }

    public final void onActionC() {
        app.menu.GameScreen.reloadMap();
    }

    public final void onActionB() {

        // Rows 0 and 1 show a wait screen first, then send the row index.
        if (_cursor < 2) {
            WaitScreen.begin("Подождите");
            ShopCommands.sendBusStopRow(_cursor);
            return;
        }

        if (_cursor == 2) {

            // Row 2 overwrites the target with the current map name and the avatar's cell before
            // sending 2. After that, row 3 has a target to send.
            BusStopScreen._targetMap = app.menu.GameScreen.getMapName();

            int x = CharacterScreen.getAvatar().getCellX();
            int y = CharacterScreen.getAvatar().getCellY();

            StringBuffer sb = new StringBuffer();
            sb.append("(X");
            sb.append(x);
            sb.append(',');
            sb.append('Y');
            sb.append(y);
            sb.append(')');
            BusStopScreen._targetCell = new ColoredText(0xffffff, sb.toString());

            ShopCommands.sendBusStopRow(_cursor);
            return;
        }

        // Row 3 sends only when a target exists. _targetMap stays null until load gets
        // non-negative coordinates or row 2 is chosen.
        if (BusStopScreen._targetMap != null) {
            ShopCommands.sendBusStopRow(_cursor);
            app.menu.GameScreen.reloadMap();
            return;
        }

        MessageScreen.enqueue(new ColoredText(0xffffff, "Не установил точку"));
    }

    public final void update() {

        drawPanelBlue(0, 0, screenWidth, screenHeight);
        drawPanelDark(7, 7, 226, 272);

        // The avatar's sprite index goes to the card only when getVehicle() is zero or more;
        // otherwise -1 is passed.
        if (CharacterScreen.getAvatar().getVehicle() >= 0) {
            drawCard(_busId, CharacterScreen.getSpriteIndex(), 30, 22);
            drawFooter("Off", "Выбрать", "Оставить");
        } else {
            drawCard(_busId, -1, 30, 22);
            drawFooter("На автобусе", "Выбрать", "Оставить");
        }

        drawShadowedText( "Нефть", 78, 36 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xffff00);

        drawPanelWhite(105, 27, 110, 20);
        // _stock is right-aligned to x 160 and _oil is left-aligned from x 171, with digitStrip
        // cell 14 drawn at x 160 between them.
        drawNumberAligned(160, 30, digitStrip, _stock, Graphics.TOP | Graphics.RIGHT);
        drawSpriteCell(160, 30, digitStrip, 14, Graphics.TOP | Graphics.LEFT);
        drawNumberAligned(171, 30, digitStrip, _oil, Graphics.TOP | Graphics.LEFT);

        // Each row panel is orange when _cursor selects it and blue otherwise. The four panels sit
        // at y 71, 122, 175 and 227, the same rows onPointerReleased tests.
        if (_cursor == 0) {
            drawPanelOrange(25, 71, 190, 32);
        } else {
            drawPanelBlue(25, 71, 190, 32);
        }

        drawShadowedText( "Доступны товары", 120, 87 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xffffff);

        if (_cursor == 1) {
            drawPanelOrange(25, 122, 190, 32);
        } else {
            drawPanelBlue(25, 122, 190, 32);
        }

        drawShadowedText( "Доступен питомец", 120, 138 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xffffff);

        if (_cursor == 2) {
            drawPanelOrange(25, 175, 72, 32);
        } else {
            drawPanelBlue(25, 175, 72, 32);
        }

        drawShadowedText( "Точка", 61, 191 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xffffff);

        if (_cursor == 3) {
            drawPanelOrange(25, 227, 72, 32);
        } else {
            drawPanelBlue(25, 227, 72, 32);
        }

        drawShadowedText( "Отправить", 61, 243 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 0xffffff);

        drawPanelGray(108, 175, 107, 84);

        // _targetCell is drawn only together with _targetMap, because every path that sets one also
        // sets the other.
        if (_targetMap != null) {
            drawLabel(_targetMap, 161, 204 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER);
            drawLabel(_targetCell, 161, 230 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void onPointerPressed(int x, int y) {
        handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y) {

        // A tap on an unselected row only moves _cursor. A tap on the row already selected calls
        // core GameScreen.setState(6). handleTouchRelease runs for every release, whether or not
        // it hits a box.
        if (x >= 25 && x <= 215 && y >= 70 && y < 104) {
            if (_cursor == 0) {
                GameScreen.setState(6);
            } else {
                _cursor = 0;
            }
        } else if (x >= 25 && x <= 215 && y >= 122 && y < 156) {
            if (_cursor == 1) {
                GameScreen.setState(6);
            } else {
                _cursor = 1;
            }
        } else if (x >= 25 && x <= 97 && y >= 175 && y < 207) {
            if (_cursor == 2) {
                GameScreen.setState(6);
            } else {
                _cursor = 2;
            }
        } else if (x >= 25 && x <= 97 && y >= 227 && y < 260) {
            if (_cursor == 3) {
                GameScreen.setState(6);
            } else {
                _cursor = 3;
            }
        }

        handleTouchRelease(x, y);
    }
}
