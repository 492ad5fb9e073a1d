package account;

import app.CharacterListScreen;
import app.catalog.TextListScreen;

import app.io.NetworkManager;
import app.io.PacketBuffer;

import core.ColoredText;
import core.Drawable;
import core.MainCanvas;

public final class UpdateHandler implements Drawable {

    private static String updateVersion;

    public static void readUnitList(final PacketBuffer in) {
        final ColoredText[] l = new ColoredText[in.readByte()];
        final byte[] t = new byte[l.length];

        for (byte b = 0; b < l.length; b++) {
            l[b] = new ColoredText(0xFFFFFF, in.readUtf16());
            t[b] = in.readByte();
        }

        CharacterListScreen.setCharacters(l, t);
    }

    public static void showUpdatePrompt(final PacketBuffer in) {
        updateVersion = in.readUtf8();

        TextListScreen.show("Обновл. версия игры", new String[]{"Скачать обновление", "Отмена"}, new UpdateHandler());
        NetworkManager.disconnect();
    }

    public final void setOffset(final int n) {
        if (n == 0) {
            MainCanvas.openUrl(updateVersion);
            MainCanvas.stopLoop();
        }
    }
}
