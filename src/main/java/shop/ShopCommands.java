package shop;

import app.io.NetworkManager;
import app.io.PacketBuffer;

public final class ShopCommands extends NetworkManager {

    public static void sendShopOpen(final byte param1) {
        final PacketBuffer packet1;
        (packet1 = beginPacket((byte) 2, 11)).writeByte(param1);
        endPacket();
    }

    public static void sendBuy(final int param1, final int param2, final String param3) {
        final PacketBuffer packet4;
        (packet4 = beginPacket((byte) 2, 20)).writeInt(param1);
        packet4.writeInt(param2);

        if (param2 == 0) {
            packet4.writeUtf16(param3);
        }

        endPacket();
    }

    public static void sendSell(final int param1, final int param2, final String param3) {
        final PacketBuffer packet5;
        (packet5 = beginPacket((byte) 2, 21)).writeInt(param1);
        packet5.writeInt(param2);

        if (param2 == 0) {
            packet5.writeUtf16(param3);
        }

        endPacket();
    }

    public static void sendItemUse(final int param1, final String param2) {
        final PacketBuffer packet6;
        (packet6 = beginPacket((byte) 2, 22)).writeInt(param1);

        if (param1 == 0) {
            packet6.writeUtf16(param2);
        }

        endPacket();
    }

}
