package stub;

import java.io.IOException;

/**
 * Part of the stand-in game server (not the real one): what happens in the world once a character
 * is in it, by the category and type of the client's frame, and what its own characters do.
 */
final class Game {
    private final GameServer server;
    private final World world;
    private int ticks;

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
                final int[] arrival = arrival(map);
                move(session, map, arrival[0], arrival[1]);
            }
        } else if (category == 0 && type == 8) {
            talk(session, in.i(), in.b());
        } else if (category == 0 && type == 4) {
            select(session, in.b());
        }
    }

    /** Puts the character on a map: the map (0,6), who and what is there, and tells the others. */
    void enter(final Session session, final int map, final int x, final int y) {
        final World.Player player = session.player;
        player.map = map;
        player.x = x;
        player.y = y;
        session.send(new Frame.Out(0, 6).msg(World.MAP_NAMES[map]).b(World.MAP_TILESETS[map]).b(map).b(x).b(y));
        for (final World.Player other : present(map)) {
            if (other != player) {
                session.send(other.avatar(new Frame.Out(0, 1)));
            }
        }
        for (final World.Thing thing : world.things) {
            if (thing.map == map && thing.present) {
                session.send(thing(thing));
            }
        }
        if (map == 0) {
            // the exit of the village is a region: the client changes the map itself
            final int[] arrival = arrival(1);
            session.send(new Frame.Out(0, 8).b(1).msg(World.MAP_NAMES[1]).b(8).b(0).b(8).b(0).b(World.MAP_TILESETS[1]).b(1).b(arrival[0]).b(arrival[1]));
        }
        others(player, player.avatar(new Frame.Out(0, 1)).bytes());
    }

    /** The wanderer greets a character coming into the game on the world and association chats. */
    void greet(final World.Player player) {
        final World.Player wanderer = world.bots.get(0);
        final byte[] world = wanderer.reward(new Frame.Out(1, 1)).msg("Привет, " + player.name + "!").bytes();
        final byte[] association = wanderer.reward(new Frame.Out(1, 8)).msg(player.name + " в игре").bytes();
        for (final Session session : server.sessions()) {
            if (session.player != null) {
                session.send(world);
                session.send(association);
            }
        }
    }

    /** Takes the character off its map for the others there. */
    void leave(final Session session) {
        others(session.player, new Frame.Out(0, 3).i(session.player.id).bytes());
    }

    void move(final Session session, final int map, final int x, final int y) {
        leave(session);
        enter(session, map, x, y);
    }

    /** An object (0,2): label, kind, icon, id, cell, and its dialog when it carries one. */
    private byte[] thing(final World.Thing thing) {
        final Frame.Out out = new Frame.Out(0, 2).msg(thing.label).b(thing.kind).b(thing.icon).i(thing.id).b(thing.x).b(thing.y);
        if (thing.attached) {
            return dialog(out.b(1), thing.id).bytes();
        }
        return out.b(0).bytes();
    }

    /** A dialog: int object id, the pages, the choices (the last one closes). */
    private Frame.Out dialog(final Frame.Out out, final int id) {
        out.i(id);
        switch (id) {
        case 1:
            return pages(out, "Добро пожаловать в деревню!", "Выход на севере ведёт в лес.").b(2).msg("Куда пойти?").msg("Прощай");
        case 2:
            return pages(out, "Я лечу питомцев. Вылечить?").b(2).msg("Вылечить").msg("Нет");
        case 3:
            return pages(out, "В сундуке лежит 100 золотых.").b(2).msg("Взять").msg("Оставить");
        default:
            return pages(out, "...").b(0);
        }
    }

    private static Frame.Out pages(final Frame.Out out, final String... pages) {
        out.b(pages.length);
        for (final String page : pages) {
            out.msg(page);
        }
        return out;
    }

    /** (0,8 id, choice): walking into an object asks for its dialog with 0; a choice answers it. */
    private void talk(final Session session, final int id, final int choice) {
        final World.Player player = session.player;
        final World.Thing thing = world.thing(id);
        if (thing == null || !thing.present || thing.map != player.map) {
            session.message("Здесь никого нет");
        } else if (choice == 0 && !thing.attached && !session.asked(id)) {
            session.ask(id);
            session.send(dialog(new Frame.Out(0, 9), id));
        } else {
            session.answered(id);
            if (choice == 0) {
                choose(session, thing);
            }
        }
    }

    /** The first choice of an object's dialog. */
    private void choose(final Session session, final World.Thing thing) {
        final World.Player player = session.player;
        switch (thing.id) {
        case 1:
            session.list = "places";
            session.send(pages(new Frame.Out(3, 0).i(thing.id), "Куда вас отвести?").b(3).msg("Лес").msg("Деревня").msg("Отмена"));
            break;
        case 2:
            for (final World.Pet pet : player.pets) {
                if (pet != null) {
                    pet.hp = pet.base[0];
                    pet.mp = pet.base[1];
                    session.send(new Frame.Out(2, 2).b(pet.tier).b(4).i(pet.hp));
                    session.send(new Frame.Out(2, 2).b(pet.tier).b(5).i(pet.mp));
                }
            }
            session.message("Питомцы вылечены");
            break;
        case 3:
            player.gold += 100;
            thing.present = false;
            thing.back = ticks + 20;
            session.send(new Frame.Out(2, 0).b(1).i(player.gold));
            session.message("Вы взяли 100 золотых");
            session.message("Сундук опустел");
            for (final Session other : server.sessions()) {
                if (other.player != null && other.player.map == thing.map) {
                    other.send(new Frame.Out(0, 4).i(thing.id));
                }
            }
            break;
        default:
            session.message("...");
        }
    }

    /** (0,4 index): the choice in the list (3,0) the session was shown last. */
    private void select(final Session session, final int index) {
        if ("places".equals(session.list) && index == 0) {
            final int[] arrival = arrival(1);
            move(session, 1, arrival[0], arrival[1]);
        } else if ("places".equals(session.list) && index == 1) {
            if (session.player.map == 0) {
                session.message("Вы уже в деревне");
            } else {
                move(session, 0, 3, 3);
            }
        }
        session.list = null;
    }

    /** The walkable cell next to the (first) exit of a map. */
    private int[] arrival(final int map) {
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

    /** The characters on a map: those of clients and the stand-in's own. */
    java.util.List<World.Player> present(final int map) {
        final java.util.List<World.Player> players = new java.util.ArrayList<World.Player>();
        for (final Session session : server.sessions()) {
            if (session.player != null && session.player.map == map) {
                players.add(session.player);
            }
        }
        for (final World.Player bot : world.bots) {
            if (bot.map == map) {
                players.add(bot);
            }
        }
        return players;
    }

    /** Sends a frame to every other client's character on the same map. */
    void others(final World.Player player, final byte[] frame) {
        for (final Session other : server.sessions()) {
            if (other.player != null && other.player != player && other.player.map == player.map) {
                other.send(frame);
            }
        }
    }

    /**
     * Once a second. The wanderer walks to and fro in the village, gets in and out of its car every
     * 5 s, and every 20 s goes to the forest for 5 s. A taken chest comes back after 20 s.
     */
    void tick() {
        server.expire();
        synchronized (world) {
            ticks++;
            final World.Player wanderer = world.bots.get(0);
            if (ticks % 20 == 0) {
                others(wanderer, new Frame.Out(0, 3).i(wanderer.id).bytes());
                wanderer.map = 1;
                others(wanderer, wanderer.avatar(new Frame.Out(0, 1)).bytes());
            } else if (ticks % 20 == 5) {
                others(wanderer, new Frame.Out(0, 3).i(wanderer.id).bytes());
                wanderer.map = 0;
                others(wanderer, wanderer.avatar(new Frame.Out(0, 1)).bytes());
            } else {
                wanderer.x = 10 + Math.abs(ticks % 6 - 3);
                others(wanderer, new Frame.Out(0, 0).i(wanderer.id).b(1).b(wanderer.x).b(wanderer.y).bytes());
            }
            if (ticks % 5 == 0) {
                wanderer.flags[0] = wanderer.flags[0] < 0 ? 0 : -1;
                others(wanderer, new Frame.Out(0, 5).i(wanderer.id).b(wanderer.flags[0]).b(wanderer.flags[1]).b(wanderer.flags[2]).b(wanderer.flags[3]).bytes());
            }
            for (final World.Thing thing : world.things) {
                if (!thing.present && ticks >= thing.back) {
                    thing.present = true;
                    for (final Session session : server.sessions()) {
                        if (session.player != null && session.player.map == thing.map) {
                            session.send(thing(thing));
                        }
                    }
                }
            }
        }
    }
}
