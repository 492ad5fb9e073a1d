package stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in game server (not the real one): one client connection, a socket or an HTTP
 * session through the gateway, and its replies, computed from what the client sends.
 */
class Session {
    final GameServer server;
    final World world;
    /** The game server index this session talks to, or -1 for the login server. */
    final int endpoint;
    World.Account account;
    World.Player player;
    private final List<byte[]> queue = new ArrayList<byte[]>();
    long lastSeen = System.currentTimeMillis();
    /** The HTTP session id. */
    int id;
    /** What the choice (0,4) in the list (3,0) shown last does. */
    World.Action list;
    /** Objects whose pushed dialog (0,9) this client holds: its next 0 is a choice, not a request. */
    private final java.util.Set<Integer> dialogs = new java.util.HashSet<Integer>();

    void ask(final int id) {
        dialogs.add(id);
    }

    boolean asked(final int id) {
        return dialogs.contains(id);
    }

    void answered(final int id) {
        dialogs.remove(id);
    }

    Session(final GameServer server, final int endpoint) {
        this.server = server;
        this.world = server.world;
        this.endpoint = endpoint;
    }

    /** Hands a frame to the client: a socket writes it at once, HTTP keeps it for the next reply. */
    void send(final byte[] frame) {
        synchronized (queue) {
            queue.add(frame);
        }
    }

    void send(final Frame.Out out) {
        send(out.bytes());
    }

    boolean waiting() {
        synchronized (queue) {
            return !queue.isEmpty();
        }
    }

    List<byte[]> drain() {
        synchronized (queue) {
            final List<byte[]> frames = new ArrayList<byte[]>(queue);
            queue.clear();
            return frames;
        }
    }

    void message(final String text) {
        send(new Frame.Out(1, 0).msg(text));
    }

    /** One frame from the client. The world is locked while it is handled. */
    void handle(final int category, final int type, final byte[] body) throws IOException {
        lastSeen = System.currentTimeMillis();
        if (category < 0) {
            return; // the client's keep-alive
        }
        synchronized (world) {
            final Frame.In in = new Frame.In(body);
            if (category == 126) {
                account(type, in);
            } else if (player != null) {
                server.game.handle(this, category, type, in);
            }
        }
    }

    private void account(final int type, final Frame.In in) throws IOException {
        if (endpoint < 0) {
            login(type, in);
            return;
        }
        switch (type) {
        case 0: {
            final World.Account found = world.account(in.utf8());
            final String password = in.utf8();
            if (found == null || !found.password.equals(password)) {
                message("Неверный аккаунт или пароль");
                return;
            }
            for (final Session other : server.sessions()) {
                if (other != this && other.account == found) {
                    other.send(new Frame.Out(126, 1));
                    other.leave();
                }
            }
            account = found;
            sendCharacters();
            break;
        }
        case 1: {
            final String name = in.utf16();
            final int role = in.b();
            if (account == null) {
                return;
            }
            if (account.players.size() >= 3) {
                message("Нет свободного места для роли");
            } else if (world.playerNamed(name) != null) {
                message("Это имя уже занято");
            } else {
                world.createPlayer(account, name, role);
                sendCharacters();
            }
            break;
        }
        case 2: {
            final int slot = in.b();
            if (account != null && slot >= 0 && slot < account.players.size()) {
                player = account.players.get(slot);
                player.session = this;
                send(player.record(world));
                send(new Frame.Out(2, 0).b(2).i(player.reserve));
                server.game.enter(this, player.map, player.x, player.y);
                server.game.greet(player);
                server.game.online(this, true);
            }
            break;
        }
        case 3: {
            final int slot = in.b();
            if (account != null && slot >= 0 && slot < account.players.size()) {
                account.players.remove(slot);
                sendCharacters();
            }
            break;
        }
        case 9:
            leave();
            break;
        default:
            if (player != null) {
                server.game.handle(this, 126, type, in); // in the game: the mall's recharge and records
            }
            break;
        }
    }

    /** The login server: version check, registration and the password forms. */
    private void login(final int type, final Frame.In in) throws IOException {
        switch (type) {
        case 4:
            if (in.i() != world.version) {
                send(new Frame.Out(126, 3).utf8(World.UPDATE_URL));
            } else {
                sendServers();
            }
            break;
        case 5: {
            in.b();
            final String login = in.utf8();
            final String password = in.utf8();
            final String secret = in.utf8();
            if (world.account(login) != null) {
                message("Такой аккаунт уже есть");
            } else {
                world.register(login, password, secret);
                sendServers();
            }
            break;
        }
        case 6: {
            final World.Account found = world.account(in.utf8());
            final String old = in.utf8();
            final String changed = in.utf8();
            if (found == null || !found.password.equals(old)) {
                message("Неверный аккаунт или пароль");
            } else {
                found.password = changed;
                message("Пароль изменён");
            }
            break;
        }
        case 7: {
            final World.Account found = world.account(in.utf8());
            final String secret = in.utf8();
            final String changed = in.utf8();
            if (found == null || !found.secret.equals(secret)) {
                message("Неверный аккаунт или код безопасности");
            } else {
                found.password = changed;
                message("Пароль изменён");
            }
            break;
        }
        default:
            break;
        }
    }

    /** 126,2: int n, then each server's name, "host:port" and load. */
    private void sendServers() {
        final Frame.Out out = new Frame.Out(126, 2).i(GameServer.GAME_PORTS.length);
        for (int i = 0; i < GameServer.GAME_PORTS.length; i++) {
            out.utf8("Сервер " + (i + 1)).utf8(GameServer.HOST + ":" + GameServer.GAME_PORTS[i]).i(server.load(i));
        }
        send(out);
    }

    /** 126,0: byte n, then each character's name and role. */
    private void sendCharacters() {
        final Frame.Out out = new Frame.Out(126, 0).b(account.players.size());
        for (final World.Player p : account.players) {
            out.utf16(p.name).b(p.role);
        }
        send(out);
    }

    /** The character leaves the world; the connection may stay. */
    void leave() {
        synchronized (world) {
            if (player != null) {
                server.game.leave(this);
                server.game.online(this, false);
                player.session = null;
                player = null;
            }
            account = null;
        }
    }
}
