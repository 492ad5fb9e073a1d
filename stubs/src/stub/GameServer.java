package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in game server (not the real one): it listens on loopback and speaks the client's
 * packet protocol, both as plain frames on a socket ("CMNET") and through the WAP gateway that the
 * client's HTTP mode ("CMWAP") posts to, which the JVM's http.proxyHost setting points here.
 * The login server is games.example:24040 (HTTP: the logical host games.example:24041); the game
 * servers it lists are port 24050 and 24060 (HTTP: 24051 and 24061).
 */
public final class GameServer {
    static final String HOST = "games.example";
    static final int LOGIN_PORT = 24040;
    static final int[] GAME_PORTS = {24050, 24060};
    static final int GATEWAY_PORT = Integer.getInteger("stub.gateway", 24080);
    /** The loopback address it listens on (setting stub.address); games.example must resolve to it. */
    static final String ADDRESS = System.getProperty("stub.address", "127.0.0.1");

    final World world = new World();
    final Game game = new Game(this);
    private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
    private final Map<Integer, Session> httpSessions = new HashMap<Integer, Session>();
    private int nextSessionId = 1;
    private volatile boolean running = true;

    public static void main(final String[] args) throws IOException {
        final GameServer server = new GameServer().start();
        // stopped (Ctrl+C, kill): the players are told that the server closed
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (IOException e) {
                // the listeners are closing anyway
            }
        }));
        System.out.println("stand-in game server on " + ADDRESS + ": login " + LOGIN_PORT + ", game " + GAME_PORTS[0] + " and " + GAME_PORTS[1] + ", gateway " + GATEWAY_PORT);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public GameServer start() throws IOException {
        listen(LOGIN_PORT, -1);
        for (int i = 0; i < GAME_PORTS.length; i++) {
            listen(GAME_PORTS[i], i);
        }
        final ServerSocket gateway = bind(GATEWAY_PORT);
        thread(() -> {
            while (running) {
                final Socket socket = gateway.accept();
                thread(() -> gateway(socket));
            }
        });
        thread(() -> {
            while (running) {
                Thread.sleep(1000);
                game.tick();
            }
        });
        return this;
    }

    /**
     * Ends every session with the closed frame and stops listening. An HTTP session's frames wait
     * for its next poll, so the gateway answers on until each polling client has collected them.
     */
    public void stop() throws IOException {
        for (final Session session : sessions()) {
            session.send(Frame.CLOSED);
            session.leave();
        }
        while (collecting()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        running = false;
        for (final ServerSocket listener : listeners) {
            listener.close();
        }
    }

    List<Session> sessions() {
        synchronized (world) {
            return new ArrayList<Session>(world.sessions);
        }
    }

    /** Players in the world of one game server: the load bars of the server list. */
    int load(final int endpoint) {
        int n = 0;
        for (final Session session : sessions()) {
            if (session.endpoint == endpoint && session.player != null) {
                n++;
            }
        }
        return n;
    }

    private ServerSocket bind(final int port) throws IOException {
        final ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new java.net.InetSocketAddress(InetAddress.getByName(ADDRESS), port));
        listeners.add(listener);
        return listener;
    }

    private void listen(final int port, final int endpoint) throws IOException {
        final ServerSocket listener = bind(port);
        thread(() -> {
            while (running) {
                final Socket socket = listener.accept();
                thread(() -> connection(socket, endpoint));
            }
        });
    }

    private void add(final Session session) {
        synchronized (world) {
            world.sessions.add(session);
        }
    }

    private void remove(final Session session) {
        session.leave();
        synchronized (world) {
            world.sessions.remove(session);
        }
    }

    /** Socket mode: frames both ways; a frame for the client is written at once. */
    private void connection(final Socket socket, final int endpoint) throws IOException {
        final OutputStream out = socket.getOutputStream();
        final Session session = new Session(this, endpoint) {
            void send(final byte[] frame) {
                synchronized (out) {
                    try {
                        out.write(frame);
                        out.flush();
                    } catch (IOException e) {
                        // the client is gone; the reader ends the session
                    }
                }
            }
        };
        add(session);
        try {
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                readFrame(in, session);
            }
        } catch (IOException e) {
            // closed by the client
        } finally {
            remove(session);
            socket.close();
        }
    }

    private static void readFrame(final DataInputStream in, final Session session) throws IOException {
        in.readByte();
        final int category = in.readByte();
        final int type = in.readByte();
        final byte[] body = new byte[Math.max(0, in.readShort())];
        in.readFully(body);
        session.handle(category, type, body);
    }

    /**
     * HTTP mode: every request is a POST naming the logical server in X-Online-Host. The body is
     * byte 0xFF, int session id (-1 for a new one), int sequence, int payload length, payload; the
     * reply is int session id, int sequence, then the frames waiting for that session.
     */
    private void gateway(final Socket socket) throws IOException {
        try {
            final InputStream in = socket.getInputStream();
            String host = "";
            String line;
            while ((line = readLine(in)).length() > 0) {
                if (line.toLowerCase().startsWith("x-online-host:")) {
                    host = line.substring(14).trim();
                }
            }
            final DataInputStream data = new DataInputStream(in);
            data.readByte();
            final int id = data.readInt();
            final int sequence = data.readInt();
            final byte[] payload = new byte[data.readInt()];
            data.readFully(payload);
            final Session session = httpSession(id, host);
            final DataInputStream frames = new DataInputStream(new java.io.ByteArrayInputStream(payload));
            while (frames.available() > 0) {
                readFrame(frames, session);
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final java.io.DataOutputStream head = new java.io.DataOutputStream(body);
            head.writeInt(session.id);
            head.writeInt(sequence);
            for (final byte[] frame : session.drain()) {
                body.write(frame);
            }
            final OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.size() + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            body.writeTo(out);
            out.flush();
        } finally {
            socket.close();
        }
    }

    private Session httpSession(final int id, final String host) {
        synchronized (httpSessions) {
            Session session = httpSessions.get(id);
            if (session == null) {
                final int port = Integer.parseInt(host.substring(host.indexOf(':') + 1)) - 1;
                int endpoint = -1;
                for (int i = 0; i < GAME_PORTS.length; i++) {
                    if (GAME_PORTS[i] == port) {
                        endpoint = i;
                    }
                }
                session = new Session(this, endpoint);
                session.id = nextSessionId++;
                httpSessions.put(session.id, session);
                add(session);
            }
            session.lastSeen = System.currentTimeMillis();
            return session;
        }
    }

    /** Whether an HTTP session still holds frames and its client polls (every 5 s, so within 7 s). */
    private boolean collecting() {
        synchronized (httpSessions) {
            for (final Session session : httpSessions.values()) {
                if (session.waiting() && System.currentTimeMillis() - session.lastSeen < 7000) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Drops HTTP sessions that have not polled for 30 s: the client polls every 5 s. */
    void expire() {
        synchronized (httpSessions) {
            for (final Session session : new ArrayList<Session>(httpSessions.values())) {
                if (System.currentTimeMillis() - session.lastSeen > 30000) {
                    httpSessions.remove(session.id);
                    remove(session);
                }
            }
        }
    }

    private static String readLine(final InputStream in) throws IOException {
        final StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void thread(final Job job) {
        final Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // a listener closed by stop(), or a client gone
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
