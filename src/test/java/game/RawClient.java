/*
 * Opens a plain TCP connection to the game server and speaks its framing: a marker byte of 127, a
 * category byte, a type byte, a big-endian short body length, then the body. Tests build a body
 * with the chained Out builder, pass it to send, and read replies with expect. The single input
 * stream is shared by every expect call, so frames are consumed strictly in arrival order, and a
 * frame that expect skipped is gone for later calls.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/** A second client on a socket to the stand-in, written by the test: frames as the game sends them. */
public final class RawClient implements AutoCloseable {
    private final Socket socket;
    private final DataInputStream in;

    public RawClient(final int port) throws IOException {
        // The host comes from the stub.address system property and falls back to the loopback
        // address when that property is unset.
        socket = new Socket(System.getProperty("stub.address", "127.0.0.1"), port);
        // A 10 second read timeout makes an expect whose frame never arrives end in a
        // SocketTimeoutException instead of blocking the test forever.
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
    }

    public static final class Out {
        final int category, type;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        public Out(final int category, final int type) {
            this.category = category;
            this.type = type;
        }

        public Out b(final int v) throws IOException {
            out.writeByte(v);
            return this;
        }

        public Out i(final int v) throws IOException {
            out.writeInt(v);
            return this;
        }

        public Out utf8(final String s) throws IOException {
            final byte[] data = s.getBytes("UTF-8");
            out.writeShort(data.length);
            out.write(data);
            return this;
        }

        public Out utf16(final String s) throws IOException {
            // Here the length prefix is twice the char count, because writeChars emits two bytes
            // per char, while utf8 counts the encoded bytes.
            out.writeShort(s.length() * 2);
            out.writeChars(s);
            return this;
        }
    }

    public void send(final Out frame) throws IOException {
        final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeByte(127);
        out.writeByte(frame.category);
        out.writeByte(frame.type);
        out.writeShort(frame.bytes.size());
        frame.bytes.writeTo(out);
        out.flush();
    }

    /** Reads frames until one of this category and type comes; returns its body. */
    public DataInputStream expect(final int category, final int type) throws IOException {
        while (true) {
            // The leading marker byte is consumed without a check.
            in.readByte();
            final int c = in.readByte();
            final int t = in.readByte();
            final byte[] body = new byte[in.readShort()];
            in.readFully(body);
            if (c == category && t == type) {
                return new DataInputStream(new java.io.ByteArrayInputStream(body));
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
