package stub;

/** What the stand-in holds, read by the tests. */
public final class Peek {
    private Peek() {
    }

    /** Map, column and row of a character. */
    public static int[] position(final GameServer server, final String name) {
        synchronized (server.world) {
            final World.Player player = server.world.playerNamed(name);
            return new int[] {player.map, player.x, player.y};
        }
    }

    public static int gold(final GameServer server, final String name) {
        synchronized (server.world) {
            return server.world.playerNamed(name).gold;
        }
    }

    public static int reserve(final GameServer server, final String name) {
        synchronized (server.world) {
            return server.world.playerNamed(name).reserve;
        }
    }

    /** The off-line hang's settings (2,16) of a character, null when it does not hang. */
    public static byte[] hang(final GameServer server, final String name) {
        synchronized (server.world) {
            return server.world.playerNamed(name).hang;
        }
    }

    /** Whether a client plays the character. */
    public static boolean online(final GameServer server, final String name) {
        synchronized (server.world) {
            return server.world.playerNamed(name).session != null;
        }
    }
}
