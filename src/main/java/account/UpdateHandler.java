/*
 * Decodes two server messages. A character list goes to the character list screen as white names,
 * each with one role byte. An update notice stores the download address, shows a two-choice prompt
 * handled by this class and drops the connection. Picking the first entry opens that address and
 * stops the main loop.
 */
package account;

import app.CharacterListScreen;
import app.catalog.TextListScreen;

import app.io.NetworkManager;
import app.io.PacketBuffer;

import core.ColoredText;
import core.Drawable;
import core.MainCanvas;

public final class UpdateHandler implements Drawable {

    private static String updateUrl;

    public static void readCharacterList(final PacketBuffer in) {
        final ColoredText[] names = new ColoredText[in.readByte()];
        final byte[] roles = new byte[names.length];

        for (byte i = 0; i < names.length; i++) {
            names[i] = new ColoredText(0xFFFFFF, in.readUtf16());
            roles[i] = in.readByte();
        }

        CharacterListScreen.setCharacters(names, roles);
    }

    public static void showUpdatePrompt(final PacketBuffer in) {
        updateUrl = in.readUtf8();

        TextListScreen.show("Обновл. версия игры", new String[]{"Скачать обновление", "Отмена"}, new UpdateHandler());
        NetworkManager.disconnect();
    }

    public final void onChoice(final int n) {
        if (n == 0) {
            MainCanvas.openUrl(updateUrl);
            MainCanvas.stopLoop();
        }
    }
}
