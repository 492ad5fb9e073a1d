package chat;

import app.io.NetworkManager;
import app.io.PacketBuffer;

public final class ChatCommands extends NetworkManager {

    public static void sendMessage(final String text) {
        final PacketBuffer packet2;
        (packet2 = beginPacket((byte) 1, 4)).writeUtf16(text);
        endPacket();
    }
}
