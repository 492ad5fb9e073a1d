package stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in game server (not the real one): the car, teams, tasks and associations. Its
 * own characters in the village: a team leader with one member, both in an association, and a
 * newcomer who asks to join the team a character founds. A mechanic, a hunter and an association
 * clerk stand in the row below them.
 */
final class Social implements Game.Handler {
    private final GameServer server;
    private final World world;
    /** The teams by leader: their other members. */
    private final Map<World.Player, List<World.Player>> teams = new HashMap<World.Player, List<World.Player>>();
    private final List<Association> associations = new ArrayList<Association>();
    private final World.Player newcomer;

    static final class Association {
        String name, notice;
        int fund;
        final List<World.Player> members = new ArrayList<World.Player>();
        /** Gold given, by character id. */
        final Map<Integer, Integer> donations = new HashMap<Integer, Integer>();
        /** Items to take, by id; taken ones are null. */
        final World.Item[] store;

        Association(final String name, final String notice, final int fund, final World.Item... store) {
            this.name = name;
            this.notice = notice;
            this.fund = fund;
            this.store = store;
        }
    }

    Social(final GameServer server) {
        this.server = server;
        this.world = server.world;
        final World.Account account = world.register("social", "social123", "key");
        final World.Player leader = bot(account, "Вожак", 1, 8);
        final World.Player archer = bot(account, "Лучник", 2, 9);
        newcomer = bot(account, "Новичок", 4, 10);
        leader.flags[1] = 1;
        archer.flags[1] = 2;
        teams.put(leader, new ArrayList<World.Player>(Arrays.asList(archer)));
        final Association north = new Association("Северяне", "Сбор у старейшины каждый вечер.", 5000,
                new World.Item("Щит", 2, 2, 1, 0, 80, "Защищает от ударов."), new World.Item("Лук", 3, 2, 1, 0, 90, "Бьёт издалека."));
        associations.add(north);
        join(leader, north, 3);
        join(archer, north, 0);
        final World.Player alex = world.playerNamed("Алекс");
        alex.car = 0;
        alex.tasks.add(new World.Task(0, "Знакомство", "Поговорите со старейшиной деревни."));

        world.things.add(new World.Thing(30, 0, "Механик", 1, 3, 2, 13, true)
                .says(new String[] {"Поставлю машину в гараж или выведу её оттуда."}, "Машина", "Уйти")
                .does((session, choice) -> {
                    final World.Player player = session.player;
                    player.car = player.car < 0 ? 0 : -1;
                    if (player.car < 0 && player.flags[0] >= 0) {
                        player.flags[0] = -1;
                        flags(player);
                    }
                    session.send(new Frame.Out(2, 1).b(1).b(player.car));
                    session.message(player.car < 0 ? "Машина в гараже" : "Машина ваша");
                }));
        world.things.add(new World.Thing(31, 0, "Охотник", 1, 4, 4, 13, true)
                .says(new String[] {"Волки таскают кур из деревни. Прогонишь их?"}, "Взять задание", "Сдать задание", "Уйти")
                .does((session, choice) -> {
                    final World.Player player = session.player;
                    if (choice == 0) {
                        final World.Task task = new World.Task(1, "Волки", "Прогоните волков из леса.");
                        player.tasks.removeIf(t -> t.id == task.id);
                        player.tasks.add(task);
                        session.send(task.write(new Frame.Out(2, 9)));
                    } else if (player.tasks.removeIf(t -> t.id == 1)) {
                        player.gold += 50;
                        session.send(new Frame.Out(2, 10).b(1));
                        session.send(new Frame.Out(2, 0).b(1).i(player.gold));
                        session.message("Задание выполнено: 50 золотых");
                    } else {
                        session.message("У вас нет этого задания");
                    }
                }));
        world.things.add(new World.Thing(32, 0, "Писарь", 1, 5, 6, 13, true)
                .says(new String[] {"Здесь ведутся дела ассоциаций."}, "Пожертвовать", "Склад", "Название", "Объявление", "Уйти")
                .does((session, choice) -> {
                    final Association own = of(session.player);
                    if (own == null) {
                        session.message("Вы не в ассоциации");
                    } else if (choice == 0) {
                        session.send(new Frame.Out(7, 1));
                    } else if (choice == 1) {
                        final Frame.Out out = new Frame.Out(7, 2).b(World.count(own.store));
                        for (int id = 0; id < own.store.length; id++) {
                            if (own.store[id] != null) {
                                out.i(id).msg(own.store[id].name).b(0).b(0);
                            }
                        }
                        session.send(out);
                    } else {
                        session.send(new Frame.Out(7, choice == 2 ? 4 : 5));
                    }
                }));
    }

    private World.Player bot(final World.Account account, final String name, final int role, final int x) {
        final World.Player bot = world.createPlayer(account, name, role);
        bot.x = x;
        bot.y = 13;
        world.bots.add(bot);
        return bot;
    }

    public boolean handle(final Session session, final int category, final int type, final Frame.In in) throws IOException {
        final World.Player player = session.player;
        if (category == 0 && type == 8) {
            // object 0 is the character's car: 1 gets on, 2 gets off
            in.mark();
            if (in.i() != 0) {
                in.reset();
                return false;
            }
            player.flags[0] = in.b() == 1 ? player.car : -1;
            flags(player);
        } else if (category == 2 && type == 11) {
            car(session, in.b());
        } else if (category == 2 && type == 18) {
            // a task given up
            final int id = in.i();
            if (player.tasks.removeIf(t -> t.id == id)) {
                session.send(new Frame.Out(2, 10).b(id));
            }
        } else if (category == 5) {
            team(session, type, in);
        } else if (category == 7) {
            association(session, type, in);
        } else {
            return false;
        }
        return true;
    }

    /** The rows of the car screen: 0 the item stash, 1 the pet storage, 2 the point here, 3 go there. */
    private void car(final Session session, final int row) {
        final World.Player player = session.player;
        if (row == 0) {
            // the car's stash (3,4) and pet storage (3,5): what the storekeeper and the pet keeper keep
            session.send(Items.stash(player));
        } else if (row == 1) {
            Pets.storage(session, 0);
        } else if (row == 2) {
            player.pointMap = player.map;
            player.px = player.x;
            player.py = player.y;
        } else if (player.fuel < 10) {
            session.message("Мало топлива");
        } else {
            player.fuel -= 10;
            session.send(new Frame.Out(2, 1).b(0).b(player.fuel));
            server.game.move(session, player.pointMap, player.px, player.py);
        }
    }

    /** (5,0) found a team, (5,1) accept an applicant, (5,2) remove a member, (5,3) ask a leader, (5,4) leave. */
    private void team(final Session session, final int type, final Frame.In in) throws IOException {
        final World.Player player = session.player;
        if (type == 0) {
            teams.put(player, new ArrayList<World.Player>());
            player.flags[1] = 1;
            flags(player);
            session.send(newcomer.reward(new Frame.Out(5, 3)));
        } else if (type == 1) {
            final World.Player member = world.player(in.i());
            teams.get(player).add(member);
            member.flags[1] = 2;
            flags(member);
            session.send(member.reward(new Frame.Out(5, 1)));
        } else if (type == 2) {
            final World.Player member = world.player(in.i());
            teams.get(player).remove(member);
            member.flags[1] = 0;
            flags(member);
            session.send(new Frame.Out(5, 2).i(member.id));
        } else if (type == 3) {
            // the stand-in's leaders take whoever asks, and greet them
            final World.Player leader = world.player(in.i());
            final List<World.Player> team = teams.get(leader);
            final Frame.Out members = leader.reward(new Frame.Out(5, 0).b(team.size() + 1));
            for (final World.Player member : team) {
                member.reward(members);
            }
            team.add(player);
            player.flags[1] = 2;
            flags(player);
            session.send(members);
            server.game.onMap(leader.map, new Frame.Out(1, 2).i(leader.id).msg("Добро пожаловать, " + player.name + "!").bytes());
        } else if (type == 4) {
            // a leader's team breaks up
            final List<World.Player> own = teams.remove(player);
            if (own != null) {
                for (final World.Player member : own) {
                    member.flags[1] = 0;
                    flags(member);
                }
            }
            for (final List<World.Player> team : teams.values()) {
                team.remove(player);
            }
            player.flags[1] = 0;
            flags(player);
        }
    }

    /** The requests of the association screen, each answered with the packet of the next state. */
    private void association(final Session session, final int type, final Frame.In in) throws IOException {
        final World.Player player = session.player;
        final Association own = of(player);
        if (type == 0 && own == null) {
            final Frame.Out out = new Frame.Out(7, 6).b(associations.size());
            for (final Association association : associations) {
                out.msg(association.name).b(association.members.size());
            }
            session.send(out);
        } else if (type == 0) {
            members(session, own);
        } else if (type == 1) {
            final int amount = in.i();
            player.gold -= amount;
            own.fund += amount;
            own.donations.put(player.id, donation(own, player) + amount);
            session.send(new Frame.Out(2, 0).b(1).i(player.gold));
            session.message("Вы пожертвовали " + amount + " золотых");
        } else if (type == 2) {
            final World.Player member = world.player(in.i());
            member.clanRank = in.b();
            rank(member);
            members(session, own);
        } else if (type == 3) {
            final World.Player member = world.player(in.i());
            own.members.remove(member);
            member.clanRank = -1;
            rank(member);
            // one who expels himself gets the associations to join
            association(session, 0, in);
        } else if (type == 5) {
            final int id = in.i();
            final int cell = Arrays.asList(player.items).indexOf(null);
            if (own.store[id] == null) {
                session.message("Этого предмета уже нет на складе");
            } else if (cell < 0) {
                session.message("Нет места в сумке");
            } else {
                final World.Item item = own.store[id];
                own.store[id] = null;
                item.cell = cell;
                player.items[cell] = item;
                session.send(item.write(new Frame.Out(2, 3)));
                session.message("Получено: " + item.name);
            }
        } else if (type == 6) {
            session.send(new Frame.Out(7, 3).msg(own.notice));
        } else if (type == 7) {
            own.notice = in.utf16();
            session.message("Объявление изменено");
        } else if (type == 8) {
            own.name = in.utf16();
            for (final World.Player member : own.members) {
                member.association = own.name;
            }
            session.message("Ассоциация теперь зовётся " + own.name);
        } else if (type == 9) {
            final String name = in.utf16();
            for (final Association association : associations) {
                if (association.name.equals(name)) {
                    join(player, association, 0);
                    rank(player);
                    members(session, association);
                }
            }
        }
        // (7,4): the item list closed empty-handed
    }

    /** (7,0): the fund, then each member with its rank and gold given. */
    private void members(final Session session, final Association association) {
        final Frame.Out out = new Frame.Out(7, 0).i(association.fund).b(association.members.size());
        for (final World.Player member : association.members) {
            member.reward(out).b(member.clanRank).i(donation(association, member));
        }
        session.send(out);
    }

    private static int donation(final Association association, final World.Player member) {
        final Integer gold = association.donations.get(member.id);
        return gold == null ? 0 : gold;
    }

    private static void join(final World.Player player, final Association association, final int rank) {
        association.members.add(player);
        player.association = association.name;
        player.clanRank = rank;
    }

    private Association of(final World.Player player) {
        for (final Association association : associations) {
            if (association.members.contains(player)) {
                return association;
            }
        }
        return null;
    }

    /** A character's rank in its association (2,0 field 4) to its client. */
    private static void rank(final World.Player member) {
        if (member.session != null) {
            member.session.send(new Frame.Out(2, 0).b(4).i(member.clanRank));
        }
    }

    /** A character's four flags (0,5) to everyone on its map: 0 the car it rides, 1 its team role. */
    private void flags(final World.Player player) {
        server.game.onMap(player.map, new Frame.Out(0, 5).i(player.id).b(player.flags[0]).b(player.flags[1]).b(player.flags[2]).b(player.flags[3]).bytes());
    }
}
