/*
 * Queues a group-1 friend request carrying the name as UTF-16.
 */
package chat;

import app.io.NetworkManager;
import app.io.PacketBuffer;

public final class ChatCommands extends NetworkManager {

    public static void sendFriendRequest(final String name) {
        final PacketBuffer packet;
        (packet = beginPacket((byte) 1, 4)).writeUtf16(name);
        endPacket();
    }
}
