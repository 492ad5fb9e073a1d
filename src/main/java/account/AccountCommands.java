/*
 * Builds and queues account packets, each tagged with group byte 126: login credentials, a sync
 * record and a logout notice. Each method calls beginPacket, writes its fields into the returned
 * PacketBuffer, then calls endPacket. login first shows a wait screen and opens the connection, so
 * its packet is built on the new link.
 */
package account;

import app.catalog.WaitScreen;

import app.io.NetworkManager;
import app.io.PacketBuffer;

public final class AccountCommands extends NetworkManager {

    public static void login(final String host, final String login, final String password) {
        WaitScreen.begin("Логин сервер");

        connect(host);

        final PacketBuffer packet;
        (packet = beginPacket((byte) 126, 0)).writeUtf8(login);
        packet.writeUtf8(password);
        endPacket();
    }

    public static void sendSyncData(final int param1, final int param2, final int param3, final int[] param4, final int[] param5) {
        final PacketBuffer packet5;
        (packet5 = beginPacket((byte) 126, 5)).writeInt(param1);
        packet5.writeInt(param2);
        packet5.writeInt(param3);

        // A null array adds nothing, not even a length, while an empty array adds a zero length.
        if (param4 != null) {
            packet5.writeInt(param4.length);

            for (int i = 0; i < param4.length; ++i) {
                packet5.writeInt(param4[i]);
            }
        }

        if (param5 != null) {
            packet5.writeInt(param5.length);

            for (int i = 0; i < param5.length; ++i) {
                packet5.writeInt(param5[i]);
            }
        }
        endPacket();
    }

    public static void logout() {
        WaitScreen.finish();
        beginPacket((byte) 126, 9);
        endPacket();
    }

}
