/*
 * Queues group-2 packets: a bus stop row, and lock requests for a pet, an item or the character.
 * Each lock request writes its target id where it has one, then the mode as an int. Only mode 0
 * adds a UTF-16 password, so any other mode sends no password field at all.
 */
package shop;

import app.io.NetworkManager;
import app.io.PacketBuffer;

public final class ShopCommands extends NetworkManager {

    public static void sendBusStopRow(final byte row) {
        final PacketBuffer packet;
        (packet = beginPacket((byte) 2, 11)).writeByte(row);
        endPacket();
    }

    public static void sendPetLock(final int pet, final int mode, final String password) {
        final PacketBuffer packet;
        (packet = beginPacket((byte) 2, 20)).writeInt(pet);
        packet.writeInt(mode);

        if (mode == 0) {
            packet.writeUtf16(password);
        }

        endPacket();
    }

    public static void sendItemLock(final int item, final int mode, final String password) {
        final PacketBuffer packet;
        (packet = beginPacket((byte) 2, 21)).writeInt(item);
        packet.writeInt(mode);

        if (mode == 0) {
            packet.writeUtf16(password);
        }

        endPacket();
    }

    public static void sendCharacterLock(final int mode, final String password) {
        final PacketBuffer packet;
        (packet = beginPacket((byte) 2, 22)).writeInt(mode);

        if (mode == 0) {
            packet.writeUtf16(password);
        }

        endPacket();
    }

}
