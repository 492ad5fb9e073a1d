package map;

import app.io.NetworkManager;
import app.io.PacketBuffer;

public final class MapCommands extends NetworkManager {

    public static void sendMapMove(final int mapId, final int nodeId) {
        final PacketBuffer coords;
        (coords = beginPacket((byte) 6, 1)).writeByte((byte) mapId);
        coords.writeByte((byte) nodeId);
        endPacket();
    }

    public static void requestMapInfo() {
        beginPacket((byte) 6, 5);
        endPacket();
    }
}
