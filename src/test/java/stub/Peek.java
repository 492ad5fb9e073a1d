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

    /** HP and MP of a character's pet, or null for an empty place of the roster. */
    public static int[] pet(final GameServer server, final String name, final int index) {
        synchronized (server.world) {
            final World.Pet pet = server.world.playerNamed(name).pets[index];
            return pet == null ? null : new int[] {pet.hp, pet.mp};
        }
    }

    public static int ticks(final GameServer server) {
        synchronized (server.world) {
            return server.game.ticks;
        }
    }
}
