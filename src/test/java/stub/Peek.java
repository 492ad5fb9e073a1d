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

    /** What the stand-in keeps of a character for its next login: settings, security password, lock, houses, and whether it is in the game. */
    public static String kept(final GameServer server, final String name) {
        synchronized (server.world) {
            final World.Player player = server.world.playerNamed(name);
            return java.util.Arrays.toString(player.settings) + " " + player.password + " " + player.blocked + " " + player.houses + " " + (player.session != null);
        }
    }
}
