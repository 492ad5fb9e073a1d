package stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in game server (not the real one): the small world it keeps in memory, with
 * accounts, their characters, items and pets, and the maps, read from the client's own /4.res.
 */
final class World {
    /** The client version the stand-in serves (setting stub.version); any other gets the forced update. */
    final int version = Integer.getInteger("stub.version", 114);
    static final String UPDATE_URL = "http://games.example/update.jad";
    static final String[] MAP_NAMES = {"Деревня", "Лес"};
    static final int[] MAP_TILESETS = {0, 1};

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final List<Session> sessions = new ArrayList<Session>();
    /** Characters the stand-in plays itself, in the world without a client. */
    final List<Player> bots = new ArrayList<Player>();
    final List<Thing> things = new ArrayList<Thing>();
    final byte[][][][] maps;
    private int nextId = 1001;

    World() {
        maps = readMaps();
        final Player demo = createPlayer(register("demo", "demo123", "key"), "Алекс", 0);
        demo.pets[0].equipment[0] = new Item("Ошейник", 2, 1, 1, 0, 40, "Защита питомца +5.");
        demo.pets[1] = new Pet(1, "Волк", "Земля", 1, 2);
        demo.pets[2] = new Pet(2, "Бобр", "Вода", 2, 1);
        demo.stored[0] = new Pet(0, "Ёж", "Земля", 4, 1);
        demo.stored[1] = new Pet(1, "Кот", "Ветер", 5, 1);
        demo.stored[2] = new Pet(2, "Сова", "Ветер", 3, 2);
        final Player wanderer = createPlayer(register("bot", "bot123", "key"), "Странник", 3);
        // two places only: a list shorter than the four rows the client draws
        wanderer.pets = new Pet[] {wanderer.pets[0], new Pet(1, "Ворон", "Ветер", 5, 3)};
        wanderer.x = 10;
        wanderer.y = 4;
        bots.add(wanderer);
    }

    /** What a dialog choice or a list choice does. */
    interface Action {
        void run(Session session, int choice) throws IOException;
    }

    /** An object on a map (the client's LabelItem): an NPC, a chest, or a sign (kind 3). */
    static final class Thing {
        final int id, map, kind, icon, x, y;
        final String label;
        /** Whether its dialog comes with it (0,2) rather than on request (0,9). */
        final boolean attached;
        boolean present = true;
        /** The tick it comes back on once taken. */
        int back;
        String[] pages = {"..."};
        String[] choices = {};
        /** Runs on any choice but the last, which only closes the dialog. */
        Action action = (session, choice) -> session.message("...");

        Thing(final int id, final int map, final String label, final int kind, final int icon, final int x, final int y, final boolean attached) {
            this.id = id;
            this.map = map;
            this.label = label;
            this.kind = kind;
            this.icon = icon;
            this.x = x;
            this.y = y;
            this.attached = attached;
        }

        Thing says(final String[] pages, final String... choices) {
            this.pages = pages;
            this.choices = choices;
            return this;
        }

        Thing does(final Action action) {
            this.action = action;
            return this;
        }
    }

    Thing thing(final int id) {
        for (final Thing thing : things) {
            if (thing.id == id) {
                return thing;
            }
        }
        return null;
    }

    static final class Account {
        final String login;
        String password;
        final String secret;
        final List<Player> players = new ArrayList<Player>();

        Account(final String login, final String password, final String secret) {
            this.login = login;
            this.password = password;
            this.secret = secret;
        }
    }

    /** An item in a grid cell (the client's Slot record). */
    static final class Item {
        String name;
        int icon, level, quantity, stack, cell, price, sellPrice, state;
        String description;

        Item(final String name, final int icon, final int level, final int quantity, final int cell, final int price, final String description) {
            this.name = name;
            this.icon = icon;
            this.level = level;
            this.quantity = quantity;
            this.stack = 20;
            this.cell = cell;
            this.price = price;
            this.sellPrice = price / 2;
            this.description = description;
        }

        Frame.Out write(final Frame.Out out) {
            // a description of several lines is one message a line
            final String[] lines = description.split("\n");
            out.msg(name).s(icon).b(level).b(quantity).b(stack).b(cell).s(price).s(sellPrice).b(state).b(lines.length);
            for (final String line : lines) {
                out.msg(line);
            }
            return out;
        }
    }

    /** A task in a character's list (the client's TaskScreen): id 0..127, title, text. */
    static final class Task {
        final int id;
        final String title, text;

        Task(final int id, final String title, final String text) {
            this.id = id;
            this.title = title;
            this.text = text;
        }

        Frame.Out write(final Frame.Out out) {
            return out.s(id).msg(title).msg(text);
        }
    }

    /** A pet skill (the client's StageHeader record). */
    static final class Skill {
        final int slot, element, mode, power, cost;
        final String name, description;

        Skill(final int slot, final String name, final int element, final String description, final int mode, final int power, final int cost) {
            this.slot = slot;
            this.name = name;
            this.element = element;
            this.description = description;
            this.mode = mode;
            this.power = power;
            this.cost = cost;
        }

        Frame.Out write(final Frame.Out out) {
            return out.b(slot).msg(name).b(element).msg(description).b(element).b(mode).s(power).s(1).s(cost).s(1);
        }
    }

    /** A pet (the client's Hero record). */
    static final class Pet {
        int tier;
        String name;
        final String kind;
        final int portrait;
        int attack, magic, defense, speed, rank;
        final int[] base = new int[7];
        final int[] resist = new int[9];
        final int[] growth = new int[9];
        final int[] points = new int[8];
        int hp, mp, locked;
        final Item[] equipment = new Item[4];
        final Skill[] skills = new Skill[4];

        Pet(final int tier, final String name, final String kind, final int portrait, final int level) {
            this.tier = tier;
            this.name = name;
            this.kind = kind;
            this.portrait = portrait;
            rank = level;
            attack = 20 + 5 * level;
            magic = 10 + 3 * level;
            defense = 10 + 4 * level;
            speed = 10 + 2 * level;
            base[0] = 100 + 20 * level;
            base[1] = 50 + 10 * level;
            for (int i = 2; i < 7; i++) {
                base[i] = 10 + level;
            }
            for (int i = 0; i < 9; i++) {
                resist[i] = 100;
                growth[i] = 100;
            }
            points[7] = 5;
            hp = base[0];
            mp = base[1];
        }

        Frame.Out write(final Frame.Out out) {
            out.b(tier).msg(name).msg(kind).msg("Ур. " + rank).s(portrait).s(attack).i(magic).i(defense).i(speed).b(rank);
            for (final int v : base) {
                out.s(v);
            }
            for (final int v : resist) {
                out.s(v);
            }
            for (final int v : growth) {
                out.s(v);
            }
            for (final int v : points) {
                out.s(v);
            }
            out.s(hp).s(mp);
            out.b(count(equipment));
            for (final Item item : equipment) {
                if (item != null) {
                    item.write(out);
                }
            }
            out.b(count(skills));
            for (final Skill skill : skills) {
                if (skill != null) {
                    skill.write(out);
                }
            }
            return out.b(locked);
        }
    }

    /** A character of an account, and its place in the world. */
    static final class Player {
        final int id;
        final String name;
        final int role;
        int gold = 1000, reserve = 200, sign, clanRank = -1;
        /** The name of the association the character is in while clanRank (its rank there) is 0 or more. */
        String association;
        /** The car type (-1 none, 0..5), its tank and fuel, and the point it goes to (px, py -1: none). */
        int car = -1, oil = 50, fuel = 50, pointMap, px = -1, py = -1;
        final List<Task> tasks = new ArrayList<Task>();
        final Item[] items = new Item[20];
        /** The items kept in the stash, and those put up in the character's own shop (cell = stock). */
        final Item[] stash = new Item[20], shelf = new Item[20];
        /** The own shop's name. */
        String shop;
        Pet[] pets = new Pet[4];
        /** The pets left with the keeper (StorageScreen), each at its place there as its tier. */
        final Pet[] stored = new Pet[4];
        final List<Integer> friends = new ArrayList<Integer>();
        byte[] settings = {1, 1, 1, 1, 1, 1, 1, 0, 0};
        final int[] flags = {-1, 0, 0, 0};
        int map, x = 3, y = 3, blocked;
        Session session;
        /** The off-line hang's settings (2,16) while the character hangs, else null. */
        byte[] hang;
        /** The security password (null: none set yet). */
        String password;
        final List<String> houses = new ArrayList<String>();

        Player(final int id, final String name, final int role) {
            this.id = id;
            this.name = name;
            this.role = role;
            items[0] = new Item("Зелье", 0, 0, 3, 0, 20, "Лечит питомца на 50 HP.");
            items[1] = new Item("Свиток", 1, 2, 1, 1, 50, "Возвращает в деревню.");
            pets[0] = new Pet(0, "Лис", "Огонь", role, 1);
            pets[0].skills[0] = new Skill(0, "Огненный шар", 1, "Удар огнём по врагу.", 0, 30, 10);
            pets[0].skills[1] = new Skill(1, "Метеор", 1, "Камень с неба.", 0, 90, 100);
            items[2] = new Item("Карта захвата", 2, 3, 2, 2, 100, "Ловит питомца противника.");
        }

        /** The Reward record: id, name, look, rank icon. */
        Frame.Out reward(final Frame.Out out) {
            return out.i(id).msg(name).b(role).b(sign);
        }

        /** The avatar record (0,1): the Reward, the four flags, the cell. */
        Frame.Out avatar(final Frame.Out out) {
            return reward(out).b(flags[0]).b(flags[1]).b(flags[2]).b(flags[3]).b(x).b(y);
        }

        /** The character record (2,11) in the order CharacterScreen.load reads it. */
        byte[] record(final World world) {
            final Frame.Out out = new Frame.Out(2, 11).i(id).msg(name).i(role).i(sign).i(gold).i(clanRank);
            if (clanRank >= 0) {
                out.msg(association);
            }
            out.b(count(items));
            for (final Item item : items) {
                if (item != null) {
                    item.write(out);
                }
            }
            out.b(pets.length).b(count(pets));
            for (final Pet pet : pets) {
                if (pet != null) {
                    pet.write(out);
                }
            }
            out.b(tasks.size());
            for (final Task task : tasks) {
                task.write(out);
            }
            out.b(car).b(oil).b(fuel).b(px).b(py);
            if (px >= 0 && py >= 0) {
                out.msg(MAP_NAMES[pointMap]);
            }
            out.b(friends.size());
            for (final int friend : friends) {
                final Player other = world.player(friend);
                out.i(other.id).msg(world.online(other) ? 0 : 7, other.name).b(other.role).b(other.sign);
            }
            out.b(settings.length).raw(settings);
            out.b(flags[0]).b(flags[1]).b(flags[2]).b(flags[3]);
            return houses(out).b(blocked).bytes();
        }

        /** The houses, as (2,14) and the character record carry them: byte n, n names. */
        Frame.Out houses(final Frame.Out out) {
            out.b(houses.size());
            for (final String house : houses) {
                out.msg(house);
            }
            return out;
        }
    }

    static int count(final Object[] array) {
        int n = 0;
        for (final Object o : array) {
            if (o != null) {
                n++;
            }
        }
        return n;
    }

    Account account(final String login) {
        return accounts.get(login);
    }

    Account register(final String login, final String password, final String secret) {
        final Account account = new Account(login, password, secret);
        accounts.put(login, account);
        return account;
    }

    Player createPlayer(final Account account, final String name, final int role) {
        final Player player = new Player(nextId++, name, role);
        account.players.add(player);
        return player;
    }

    Player player(final int id) {
        for (final Account account : accounts.values()) {
            for (final Player player : account.players) {
                if (player.id == id) {
                    return player;
                }
            }
        }
        return null;
    }

    /** Whether a character is in the game: a client's, or one the stand-in plays. */
    boolean online(final Player player) {
        return player.session != null || bots.contains(player);
    }

    Player playerNamed(final String name) {
        for (final Account account : accounts.values()) {
            for (final Player player : account.players) {
                if (player.name.equals(name)) {
                    return player;
                }
            }
        }
        return null;
    }

    /** Collision of a map cell: 0 blocked, 1 walk, 2 exit. */
    int collision(final int map, final int x, final int y) {
        final byte[][] layer = maps[map][1];
        return y >= 0 && y < layer.length && x >= 0 && x < layer[0].length ? layer[y][x] : 0;
    }

    /** /4.res: int count, then per map int length, int width, int height, tiles, collision. */
    private static byte[][][][] readMaps() {
        try (InputStream stream = World.class.getResourceAsStream("/4.res")) {
            final DataInputStream in = new DataInputStream(stream);
            final byte[][][][] maps = new byte[in.readInt()][][][];
            for (int m = 0; m < maps.length; m++) {
                in.readInt();
                final int width = in.readInt();
                final int height = in.readInt();
                maps[m] = new byte[2][height][width];
                for (int layer = 0; layer < 2; layer++) {
                    for (int y = 0; y < height; y++) {
                        in.readFully(maps[m][layer][y]);
                    }
                }
            }
            return maps;
        } catch (IOException e) {
            throw new IllegalStateException("the client's /4.res must be on the class path", e);
        }
    }
}
