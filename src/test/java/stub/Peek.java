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

    /** A character's pets by place, carried or stored: the name, * when locked, ? when its tier is not its place. */
    public static String[] pets(final GameServer server, final String name, final boolean stored) {
        synchronized (server.world) {
            final World.Player player = server.world.playerNamed(name);
            final World.Pet[] pets = stored ? player.stored : player.pets;
            final String[] names = new String[pets.length];
            for (int i = 0; i < pets.length; i++) {
                names[i] = pets[i] == null ? null : pets[i].name + (pets[i].locked == 1 ? "*" : "") + (pets[i].tier == i ? "" : "?");
            }
            return names;
        }
    }

    /** A carried pet's points (7 stats, then the free ones), items and skills, "-" for an empty place. */
    public static String pet(final GameServer server, final String name, final int slot) {
        synchronized (server.world) {
            final World.Pet pet = server.world.playerNamed(name).pets[slot];
            final StringBuilder text = new StringBuilder(java.util.Arrays.toString(pet.points));
            for (final World.Item item : pet.equipment) {
                text.append(' ').append(item == null ? "-" : item.name);
            }
            for (final World.Skill skill : pet.skills) {
                text.append(' ').append(skill == null ? "-" : skill.name);
            }
            return text.toString();
        }
    }

    public static String item(final GameServer server, final String name, final int cell) {
        synchronized (server.world) {
            final World.Item item = server.world.playerNamed(name).items[cell];
            return item == null ? null : item.name;
        }
    }
}
