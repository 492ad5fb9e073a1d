package stub;

import java.io.IOException;

/**
 * Part of the stand-in game server (not the real one): what happens in the world once a character
 * is in it, by the category and type of the client's frame.
 */
final class Game {
    private final GameServer server;
    private final World world;

    Game(final GameServer server) {
        this.server = server;
        this.world = server.world;
    }

    void handle(final Session session, final int category, final int type, final Frame.In in) throws IOException {
        final World.Player player = session.player;
        if (category == 0 && type == 0) {
            // walk: byte map, byte n, n cells; each must be walkable and next to the last
            in.b();
            final int steps = in.b();
            final Frame.Out moved = new Frame.Out(0, 0).i(player.id).b(steps);
            for (int i = 0; i < steps; i++) {
                final int x = in.b();
                final int y = in.b();
                if (world.collision(player.map, x, y) == 1 && Math.abs(x - player.x) <= 1 && Math.abs(y - player.y) <= 1) {
                    player.x = x;
                    player.y = y;
                }
                moved.b(player.x).b(player.y);
            }
            others(player, moved.bytes());
        } else if (category == 0 && type == 3) {
            // an exit cell: the character goes to the map beyond it
            final int x = in.b();
            final int y = in.b();
            if (world.collision(player.map, x, y) == 2) {
                final int map = (player.map + 1) % world.maps.length;
                leave(session);
                final int[] arrival = arrival(map, player.map);
                enter(session, map, arrival[0], arrival[1]);
            }
        }
    }

    /** Puts the character on a map: the map (0,6), who and what is there, and tells the others. */
    void enter(final Session session, final int map, final int x, final int y) {
        final World.Player player = session.player;
        player.map = map;
        player.x = x;
        player.y = y;
        session.send(new Frame.Out(0, 6).msg(World.MAP_NAMES[map]).b(World.MAP_TILESETS[map]).b(map).b(x).b(y));
        for (final Session other : server.sessions()) {
            if (other != session && other.player != null && other.player.map == map) {
                session.send(other.player.avatar(new Frame.Out(0, 1)));
            }
        }
        others(player, player.avatar(new Frame.Out(0, 1)).bytes());
    }

    /** Takes the character off its map for the others there. */
    void leave(final Session session) {
        others(session.player, new Frame.Out(0, 3).i(session.player.id).bytes());
    }

    /** The walkable cell next to the exit of a map that leads back to another. */
    private int[] arrival(final int map, final int from) {
        final byte[][] collision = world.maps[map][1];
        for (int y = 0; y < collision.length; y++) {
            for (int x = 0; x < collision[y].length; x++) {
                if (collision[y][x] == 2) {
                    final int ny = y == 0 ? 1 : y == collision.length - 1 ? y - 1 : y;
                    final int nx = x == 0 ? 1 : x == collision[y].length - 1 ? x - 1 : x;
                    return new int[] {nx, ny};
                }
            }
        }
        return new int[] {3, 3};
    }

    /** Sends a frame to every other character on the same map. */
    void others(final World.Player player, final byte[] frame) {
        for (final Session other : server.sessions()) {
            if (other.player != null && other.player != player && other.player.map == player.map) {
                other.send(frame);
            }
        }
    }

    /** Once a second. */
    void tick() {
        server.expire();
    }
}
