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

    /** The four flags of a character: 0 the car it rides, 1 its team role. */
    public static int[] flags(final GameServer server, final String name) {
        synchronized (server.world) {
            return server.world.playerNamed(name).flags.clone();
        }
    }
}
