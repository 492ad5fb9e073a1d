/*
 * Queues group-6 packets: a skill use, with target and skill each narrowed to a byte, and a guard
 * request with no body.
 */
package map;

import app.io.NetworkManager;
import app.io.PacketBuffer;

public final class MapCommands extends NetworkManager {

    public static void sendSkill(final int target, final int skill) {
        final PacketBuffer packet;
        (packet = beginPacket((byte) 6, 1)).writeByte((byte) target);
        packet.writeByte((byte) skill);
        endPacket();
    }

    public static void sendGuard() {
        beginPacket((byte) 6, 5);
        endPacket();
    }
}
