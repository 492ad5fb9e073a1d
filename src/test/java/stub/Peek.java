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

    /** The names of a character's friends. */
    public static java.util.List<String> friends(final GameServer server, final String name) {
        synchronized (server.world) {
            final java.util.List<String> names = new java.util.ArrayList<String>();
            for (final int id : server.world.playerNamed(name).friends) {
                names.add(server.world.player(id).name);
            }
            return names;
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

    /** The four flags of a character: 0 the car it rides, 1 its team role. */
    public static int[] flags(final GameServer server, final String name) {
        synchronized (server.world) {
            return server.world.playerNamed(name).flags.clone();
        }
    }

    /** A character's grid ("items", "stash" or "shelf"): each cell's "name quantity", or null. */
    public static String[] cells(final GameServer server, final String name, final String grid) {
        synchronized (server.world) {
            final World.Player player = server.world.playerNamed(name);
            final World.Item[] items = grid.equals("items") ? player.items : grid.equals("stash") ? player.stash : player.shelf;
            final String[] cells = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                cells[i] = items[i] == null ? null : items[i].name + " " + items[i].quantity;
            }
            return cells;
        }
    }

    public static String shop(final GameServer server, final String name) {
        synchronized (server.world) {
            return server.world.playerNamed(name).shop;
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

    /** What the stand-in keeps of a character for its next login: settings, security password, lock, houses, and whether it is in the game. */
    public static String kept(final GameServer server, final String name) {
        synchronized (server.world) {
            final World.Player player = server.world.playerNamed(name);
            return java.util.Arrays.toString(player.settings) + " " + player.password + " " + player.blocked + " " + player.houses + " " + (player.session != null);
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

    /** HP and MP of a character's pet, or null for an empty place of the roster. */
    public static int[] petHealth(final GameServer server, final String name, final int index) {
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
