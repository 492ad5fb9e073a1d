/*
 * Builds group-0 packets for a path of grid steps, a shop purchase, a choice on a map object and a
 * records request. Every value except the object id is narrowed to one byte. Values outside
 * -128..127 keep only their low eight bits; for example, 200 is sent as -56.
 */
package battle;

import app.io.NetworkManager;
import app.io.PacketBuffer;

public final class BattleCommands extends NetworkManager {

    public static void sendPath(final int mapId, final int stepCount, final int[] cols, final int[] rows) {
        final PacketBuffer packet;
        (packet = beginPacket((byte) 0, 0)).writeByte((byte) mapId);
        // stepCount is sent first and also bounds the loop, so cols and rows must hold at least
        // that many entries.
        packet.writeByte((byte) stepCount);

        for (int i = 0; i < stepCount; ++i) {
            packet.writeByte((byte) cols[i]);
            packet.writeByte((byte) rows[i]);
        }

        endPacket();
    }

    public static void sendShopBuy(final int group, final int index, final int quantity) {
        final PacketBuffer packet;
        (packet = beginPacket((byte) 0, 5)).writeByte((byte) group);
        packet.writeByte((byte) index);
        packet.writeByte((byte) quantity);
        endPacket();
    }

    public static void sendObjectChoice(final int objectId, final int choice) {
        final PacketBuffer packet;
        (packet = beginPacket((byte) 0, 8)).writeInt(objectId);
        packet.writeByte((byte) choice);
        endPacket();
    }

    public static void requestRecords(final int recordKind) {
        final PacketBuffer packet;
        (packet = beginPacket((byte) 0, 9)).writeByte((byte) recordKind);
        endPacket();
    }

}
