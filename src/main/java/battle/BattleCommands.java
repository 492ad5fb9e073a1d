package battle;

import app.io.NetworkManager;
import app.io.PacketBuffer;

public final class BattleCommands extends NetworkManager {

    public static void sendBattleActions(final int param1, final int param2, final int[] param3, final int[] param4) {
        final PacketBuffer packet0;
        (packet0 = beginPacket((byte) 0, 0)).writeByte((byte) param1);
        packet0.writeByte((byte) param2);

        for (int i = 0; i < param2; ++i) {
            packet0.writeByte((byte) param3[i]);
            packet0.writeByte((byte) param4[i]);
        }

        endPacket();
    }

    public static void sendBattleTarget(final int param1, final int param2, final int param3) {
        final PacketBuffer packet5;
        (packet5 = beginPacket((byte) 0, 5)).writeByte((byte) param1);
        packet5.writeByte((byte) param2);
        packet5.writeByte((byte) param3);
        endPacket();
    }

    public static void sendBattleSkill(final int param1, final int param2) {
        final PacketBuffer packet8;
        (packet8 = beginPacket((byte) 0, 8)).writeInt(param1);
        packet8.writeByte((byte) param2);
        endPacket();
    }

    public static void sendBattleEnd(final int param1) {
        final PacketBuffer packet9;
        (packet9 = beginPacket((byte) 0, 9)).writeByte((byte) param1);
        endPacket();
    }

}
