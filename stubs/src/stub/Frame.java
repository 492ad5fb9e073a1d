package stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Part of the stand-in game server (not the real one): the client's packet frames, byte 127, byte
 * category, byte type, short body length, then the body, all big-endian.
 */
final class Frame {
    /** The length that tells the client its connection was closed. */
    static final byte[] CLOSED = {127, 0, 0, -1, -1};

    private Frame() {
    }

    /** Builds one frame's body; bytes() adds the header. */
    static final class Out {
        private final int category;
        private final int type;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Out(final int category, final int type) {
            this.category = category;
            this.type = type;
        }

        Out b(final int value) {
            return run(() -> out.writeByte(value));
        }

        Out s(final int value) {
            return run(() -> out.writeShort(value));
        }

        Out i(final int value) {
            return run(() -> out.writeInt(value));
        }

        Out l(final long value) {
            return run(() -> out.writeLong(value));
        }

        /** short byte length, then UTF-8. */
        Out utf8(final String text) {
            return run(() -> {
                final byte[] data = text.getBytes("UTF-8");
                out.writeShort(data.length);
                out.write(data);
            });
        }

        /** short byte length, then UTF-16BE. */
        Out utf16(final String text) {
            return run(() -> {
                out.writeShort(text.length() * 2);
                out.writeChars(text);
            });
        }

        /** A coloured text: byte palette index, then UTF-16 as above. */
        Out msg(final int colour, final String text) {
            return b(colour).utf16(text);
        }

        Out msg(final String text) {
            return msg(0, text);
        }

        Out raw(final byte[] data) {
            return run(() -> out.write(data));
        }

        byte[] bytes() {
            final byte[] body = bytes.toByteArray();
            final byte[] frame = new byte[body.length + 5];
            frame[0] = 127;
            frame[1] = (byte) category;
            frame[2] = (byte) type;
            frame[3] = (byte) (body.length >> 8);
            frame[4] = (byte) body.length;
            System.arraycopy(body, 0, frame, 5, body.length);
            return frame;
        }

        private interface Write {
            void run() throws IOException;
        }

        private Out run(final Write write) {
            try {
                write.run();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }
    }

    /** Reads one frame's body as the client wrote it. */
    static final class In {
        private final DataInputStream in;

        In(final byte[] body) {
            in = new DataInputStream(new ByteArrayInputStream(body));
        }

        int b() throws IOException {
            return in.readByte();
        }

        int s() throws IOException {
            return in.readShort();
        }

        int i() throws IOException {
            return in.readInt();
        }

        String utf8() throws IOException {
            final byte[] data = new byte[in.readUnsignedShort()];
            in.readFully(data);
            return new String(data, "UTF-8");
        }

        String utf16() throws IOException {
            final char[] chars = new char[in.readUnsignedShort() / 2];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = in.readChar();
            }
            return new String(chars);
        }

        /** Remembers this place in the body: reset() reads on from it again. */
        void mark() {
            in.mark(0);
        }

        void reset() throws IOException {
            in.reset();
        }

        int available() throws IOException {
            return in.available();
        }
    }
}
