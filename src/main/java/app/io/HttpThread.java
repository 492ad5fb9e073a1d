/*
 * Carries the network link over HTTP POST to a fixed address, with the real host sent in the
 * X-Online-Host header. run first sends an empty handshake, then loops until stop is called. Each
 * round it sends any packet NetworkManager offers as output, or an empty poll after five quiet
 * seconds, and feeds any response body into NetworkManager's receive buffer. Every request body
 * starts with a 13-byte header. The first response with a body sets the session id and sequence
 * that later requests carry.
 */
package app.io;

import app.catalog.MessageScreen;

import core.ColoredText;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpThread implements StoppableRunnable {

    /**
     * Set by stop and read by both the main loop and the buffer wait in readResponse; volatile, so
     * a change made on another thread is seen.
     */
    private volatile boolean stopped;
    private String host;

    private long lastSendTime;
    /**
     * Both stay -1 until the first response with a body assigns them, so the handshake and early
     * polls send -1 for each.
     */
    private int sessionId = -1;
    private int sequence = -1;

    public HttpThread(final String host) {
        this.host = host;
        this.lastSendTime = System.currentTimeMillis();
    }

    public final void run() {
        try {
            // The handshake has no payload; 13 is the header sendRequest writes: 1 marker byte
            // plus three 4-byte ints.
            final HttpConnection requestConn = openConnection(13);
            try {
                sendRequest(requestConn, null);
                requestConn.getResponseCode();
            } finally {
                requestConn.close();
            }
            this.stopped = false;
        } catch (final Exception e) {
            MessageScreen.enqueue(new ColoredText("Сетевое подключ. не удается, проверьте настройки параметров подключения"));
            NetworkManager.disconnect();
        }

        // The clock restarts here, so the first idle poll comes at least five seconds after the
        // handshake.
        for (this.lastSendTime = System.currentTimeMillis(); !this.stopped; ) {
            try {
                final long now = System.currentTimeMillis();
                final PacketBuffer out;
                // The buffer's remaining bytes are the payload, so Content-Length is 13 plus that
                // count.
                if ((out = NetworkManager.getOutputBuffer()) != null) {
                    final HttpConnection conn = this.openConnection(13 + out.remaining());
                    try {
                        sendRequest(conn, out);
                        this.readResponse(conn);
                    } finally {
                        conn.close();
                    }
                    // Reached only after the exchange completes; an IOException skips both this
                    // call and the timestamp update.
                    NetworkManager.enableSending();
                    this.lastSendTime = now;

                } else if (now - this.lastSendTime > 5000L) {
                    // An empty poll gives the server a chance to return data when nothing has been
                    // sent for over five seconds.
                    final HttpConnection conn = this.openConnection(13);
                    try {
                        sendRequest(conn, null);
                        this.readResponse(conn);
                    } finally {
                        conn.close();
                    }
                    this.lastSendTime = now;
                }

                try {
                    // A one-second pause per round, so a queued packet can wait up to about a
                    // second before it is sent.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
            } catch (final IOException ex) {
                try {
                    // After an I/O failure the loop backs off five seconds and retries without
                    // disconnecting.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                }
            } catch (final Exception e) {
                // Other failures call disconnect; the loop itself ends only once stopped is set.
                NetworkManager.disconnect();
            }
        }
    }

    private HttpConnection openConnection(final int length) throws IOException {
        // Every request is a POST to the same fixed address on port 80.
        final HttpConnection conn;
        (conn = (HttpConnection) Connector.open(new StringBuffer().append("http://").append("10.0.0.172").append(":").append(80).toString())).setRequestMethod("POST");

        conn.setRequestProperty("Content-Type", "application/octet-stream");
        // Must equal what sendRequest writes (13 plus payload), or the declared size will not
        // match the body.
        conn.setRequestProperty("Content-Length", Integer.toString(length));
        conn.setRequestProperty("X-Online-Host", this.host);

        return conn;
    }

    private HttpConnection sendRequest(final HttpConnection conn, final PacketBuffer out) throws IOException {
        final DataOutputStream output = conn.openDataOutputStream();

        if (out != null) {
            // Body layout: marker 255, session id, sequence, payload length, then the payload; for
            // example, a 20-byte packet makes a 33-byte body.
            output.write(255);
            output.writeInt(this.sessionId);
            output.writeInt(this.sequence);
            output.writeInt(out.remaining());
            out.writeTo(output);
        } else {
            output.write(255);
            output.writeInt(this.sessionId);
            output.writeInt(this.sequence);
            output.writeInt(0);
        }

        output.close();

        return conn;
    }

    private void readResponse(final HttpConnection conn) throws IOException {
        // Non-200 replies and empty bodies are dropped without touching the receive buffer.
        if (conn.getResponseCode() != 200) {
            return;
        }

        final int length;
        if ((length = (int) conn.getLength()) == 0) {
            return;
        }

        final InputStream inputStream = conn.openInputStream();
        int total;

        PacketBuffer in;
        // Waits in 100 ms steps for a free receive buffer and gives up if stop is called
        // meanwhile.
        while ((in = NetworkManager.getReceiveBuffer()) == null) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            if (this.stopped) {
                inputStream.close();
                return;
            }
        }

        total = length;
        int read;
        // Reads until the declared length is used up; a -1 from readFrom abandons the response
        // before the session header is read.
        while ((read = in.readFrom(inputStream, total)) != -1 && (total -= read) > 0) {
        }
        if (read == -1) {
            inputStream.close();
            return;
        }

        // the first response assigns the session identifiers
        if (this.sessionId == -1) {
            this.sessionId = in.readInt();
            this.sequence = in.readInt();
        } else {
            // Later responses still carry both ints; they are read and discarded so the buffer's
            // read position sits at the payload.
            in.readInt();
            in.readInt();
        }

        // Only data beyond the 8-byte session header is handed on; otherwise the buffer is cleared
        // for reuse.
        if (in.remaining() > 0) {
            NetworkManager.startReceiving();
        } else {
            in.clear();
        }

        inputStream.close();
    }

    public final void stop() {
        this.stopped = true;
    }
}
