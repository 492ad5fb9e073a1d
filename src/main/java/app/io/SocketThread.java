/*
 * Carries the network link over a raw socket to the given host. run opens the socket and both
 * streams, then loops every 100 ms until stop. Each round it writes any packet NetworkManager
 * offers as output, sends a five-byte keep-alive after a minute without outgoing traffic, and
 * copies available input into NetworkManager's receive buffer. stop clears the flag and closes
 * both streams and the socket.
 */
package app.io;

import app.catalog.MessageScreen;

import core.ColoredText;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketThread implements StoppableRunnable {

    /**
     * Becomes true only once the socket and both streams are open; stop clears it.
     */
    private volatile boolean running;

    private DataInputStream input;
    private DataOutputStream output;
    private SocketConnection socket = null;
    private String host;

    /**
     * Time of the last outgoing write. It starts at 0, so if no packet is waiting on the first
     * round, a keep-alive goes out at once.
     */
    private long lastActivity;

    public SocketThread(final String host) {
        this.host = host;
    }

    public final void run() {
        try {
            // The third argument asks the connection to raise timeout exceptions.
            this.socket = (SocketConnection) Connector.open(new StringBuffer().append("socket://").append(this.host).toString(), Connector.READ_WRITE, true);
            this.input = this.socket.openDataInputStream();
            this.output = this.socket.openDataOutputStream();
            this.running = true;
        } catch (final Exception e) {
            MessageScreen.enqueue(new ColoredText("Сетевое подключение не удается, проверьте настройки параметров подключения"));
            NetworkManager.disconnect();

            return;
        }

        while (this.running) {
            try {
                final PacketBuffer out;
                // The packet is written and flushed before enableSending, so the next packet is
                // fetched only after this one is on the stream.
                if ((out = NetworkManager.getOutputBuffer()) != null) {

                    this.lastActivity = System.currentTimeMillis();

                    out.writeTo(this.output);
                    this.output.flush();
                    NetworkManager.enableSending();
                } else if (System.currentTimeMillis() - this.lastActivity > 60000L) {
                    // keep-alive packet after a minute without traffic
                    this.lastActivity = System.currentTimeMillis();

                    // Keep-alive bytes are 127, -1, -1 and a zero short: 5 bytes, the buffer's
                    // exact capacity.
                    final PacketBuffer keepAlive;
                    (keepAlive = new PacketBuffer(5)).writeByte((byte) 127);
                    keepAlive.writeByte((byte) -1);
                    keepAlive.writeByte((byte) -1);
                    keepAlive.writeShort((short) 0);
                    keepAlive.writeTo(this.output);
                    this.output.flush();
                }

                final PacketBuffer in = NetworkManager.getReceiveBuffer();
                final int available;
                // Reads only the count available() reports, and only when a receive buffer is
                // free; otherwise the bytes wait for a later round.
                if ((available = this.input.available()) > 0 && in != null) {
                    // A negative result disconnects and ends run.
                    if (in.readFrom(this.input, available) < 0) {
                        NetworkManager.disconnect();
                        return;
                    }

                    NetworkManager.startReceiving();
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            } catch (final Exception e) {
                // Other failures disconnect but leave running unchanged, so the loop goes on until
                // stop is called.
                NetworkManager.disconnect();
            }
        }
    }

    public final void stop() {
        // Each close is tried separately, so one that fails does not skip the others.
        this.running = false;

        try {
            this.input.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        try {
            this.output.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        try {
            this.socket.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
