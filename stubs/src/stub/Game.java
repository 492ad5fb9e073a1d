package stub;

import java.io.IOException;

/**
 * Part of the stand-in game server (not the real one): what happens in the world once a character
 * is in it, by the category and type of the client's frame, and what its own characters do.
 */
final class Game {
    private final GameServer server;
    private final World world;
    int ticks;
    /** The other parts of the game, each taking the frames it knows. */
    private final java.util.List<Handler> handlers = new java.util.ArrayList<Handler>();

    interface Handler {
        /** Returns whether it took the frame. */
        boolean handle(Session session, int category, int type, Frame.In in) throws IOException;

        /** A character came into the game (true) or is leaving it (false). */
        default void online(final Session session, final boolean online) {
        }
    }

    Game(final GameServer server) {
        this.server = server;
        this.world = server.world;
        world.things.add(new World.Thing(1, 0, "Старейшина", 1, 0, 5, 3, true)
                .says(new String[] {"Добро пожаловать в деревню!", "Выход на севере ведёт в лес."}, "Куда пойти?", "Прощай")
                .does((session, choice) -> list(session, 1, "Куда вас отвести?", (s, index) -> {
                    if (index == 0) {
                        final int[] arrival = arrival(1);
                        move(s, 1, arrival[0], arrival[1]);
                    } else if (s.player.map == 0) {
                        s.message("Вы уже в деревне");
                    } else {
                        move(s, 0, 3, 3);
                    }
                }, "Лес", "Деревня", "Отмена")));
        world.things.add(new World.Thing(2, 0, "Лекарь", 2, 1, 2, 8, false)
                .says(new String[] {"Я лечу питомцев. Вылечить?"}, "Вылечить", "Нет")
                .does((session, choice) -> {
                    for (final World.Pet pet : session.player.pets) {
                        if (pet != null) {
                            pet.hp = pet.base[0];
                            pet.mp = pet.base[1];
                            session.send(new Frame.Out(2, 2).b(pet.tier).b(4).i(pet.hp));
                            session.send(new Frame.Out(2, 2).b(pet.tier).b(5).i(pet.mp));
                        }
                    }
                    session.message("Питомцы вылечены");
                }));
        world.things.add(new World.Thing(3, 0, "Сундук", 1, 2, 7, 10, false)
                .says(new String[] {"В сундуке лежит 100 золотых."}, "Взять", "Оставить")
                .does((session, choice) -> {
                    final World.Thing chest = world.thing(3);
                    session.player.gold += 100;
                    chest.present = false;
                    chest.back = ticks + 20;
                    session.send(new Frame.Out(2, 0).b(1).i(session.player.gold));
                    session.message("Вы взяли 100 золотых");
                    session.message("Сундук опустел");
                    onMap(chest.map, new Frame.Out(0, 4).i(chest.id).bytes());
                }));
        world.things.add(new World.Thing(4, 0, "Деревня", 3, 0, 14, 1, false));
        world.things.add(new World.Thing(5, 1, "Лес", 3, 0, 14, 1, false));
        // a board of eight lines and no choices; reading it to the end shows the same lines as a list (3,0)
        final String notices = "Объявления:\nПродам козу.\nКуплю сено.\nИщу попутчика.\nПотерян ключ.\nЛекарь принимает днём.\nВолки у реки.\nСобрание в полдень.";
        world.things.add(new World.Thing(6, 1, "Доска", 1, 0, 11, 70, true)
                .says(new String[] {notices})
                .does((session, choice) -> list(session, 6, notices, (s, index) -> { })));
        // the parts of the game beyond the world, one a line
        handlers.add(new Chat(server));
        handlers.add(new Social(server));
        handlers.add(new Items(server));
        handlers.add(new Mall(server));
        handlers.add(new Menu(server));
        handlers.add(new Pets(server));
        handlers.add(new Battle(server));
        handlers.add(new Trade(server));
    }

    void handle(final Session session, final int category, final int type, final Frame.In in) throws IOException {
        for (final Handler handler : handlers) {
            if (handler.handle(session, category, type, in)) {
                return;
            }
        }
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
        place(session, map, x, y);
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

    /** Tells the parts of the game that a character came into it or is leaving it. */
    void online(final Session session, final boolean online) {
        for (final Handler handler : handlers) {
            handler.online(session, online);
        }
    }

    /** Takes the character off its map for the others there. */
    void leave(final Session session) {
        others(session.player, new Frame.Out(0, 3).i(session.player.id).bytes());
    }

    /** The character's place (0,6): a map the client shows already only places it there. */
    private void place(final Session session, final int map, final int x, final int y) {
        final World.Player player = session.player;
        player.map = map;
        player.x = x;
        player.y = y;
        session.send(new Frame.Out(0, 6).msg(World.MAP_NAMES[map]).b(World.MAP_TILESETS[map]).b(map).b(x).b(y));
    }

    /** To another map, or to another place on the same one, whose contents the client keeps. */
    void move(final Session session, final int map, final int x, final int y) {
        leave(session);
        if (map != session.player.map) {
            enter(session, map, x, y);
            return;
        }
        place(session, map, x, y);
        others(session.player, session.player.avatar(new Frame.Out(0, 1)).bytes());
    }

    /** An object (0,2): label, kind, icon, id, cell, and its dialog when it carries one. */
    private byte[] thing(final World.Thing thing) {
        final Frame.Out out = new Frame.Out(0, 2).msg(thing.label).b(thing.kind).b(thing.icon).i(thing.id).b(thing.x).b(thing.y);
        if (thing.attached) {
            return dialog(out.b(1), thing).bytes();
        }
        return out.b(0).bytes();
    }

    /** A dialog: int object id, the pages, the choices (the last one closes). */
    private static Frame.Out dialog(final Frame.Out out, final World.Thing thing) {
        return texts(texts(out.i(thing.id), thing.pages), thing.choices);
    }

    private static Frame.Out texts(final Frame.Out out, final String... texts) {
        out.b(texts.length);
        for (final String text : texts) {
            out.msg(text);
        }
        return out;
    }

    /** Opens a list (3,0) beside an object; the choice (0,4) runs the action. */
    void list(final Session session, final int id, final String text, final World.Action action, final String... choices) {
        session.list = action;
        session.send(texts(texts(new Frame.Out(3, 0).i(id), text), choices));
    }

    /** (0,8 id, choice): walking into an object asks for its dialog with 0; a choice answers it. */
    private void talk(final Session session, final int id, final int choice) throws IOException {
        final World.Thing thing = world.thing(id);
        if (thing == null || !thing.present || thing.map != session.player.map) {
            session.message("Здесь никого нет");
        } else if (choice == 0 && !thing.attached && !session.asked(id)) {
            session.ask(id);
            session.send(dialog(new Frame.Out(0, 9), thing));
        } else {
            session.answered(id);
            thing.action.run(session, choice);
        }
    }

    /** (0,4 index): the choice in the list (3,0) the session was shown last. */
    private void select(final Session session, final int index) throws IOException {
        final World.Action action = session.list;
        session.list = null;
        if (action != null) {
            action.run(session, index);
        }
    }

    /** Sends a frame to every client's character on a map. */
    void onMap(final int map, final byte[] frame) {
        for (final Session session : server.sessions()) {
            if (session.player != null && session.player.map == map) {
                session.send(frame);
            }
        }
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
                    onMap(thing.map, thing(thing));
                }
            }
        }
    }
}
