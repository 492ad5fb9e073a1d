package stub;

import java.io.IOException;

/**
 * Part of the stand-in game server (not the real one): the chat channels, private messages and
 * friends (category 1). Each line goes back on its channel in the layout the client reads; the
 * wanderer answers private messages itself.
 */
final class Chat implements Game.Handler {
    private final GameServer server;
    private final World world;

    Chat(final GameServer server) {
        this.server = server;
        this.world = server.world;
        // a second character for a second client; Алекс has it and the wanderer for friends
        final World.Player mira = world.createPlayer(world.register("mira", "mira123", "key"), "Мира", 1);
        final World.Player alex = world.playerNamed("Алекс");
        alex.friends.add(world.bots.get(0).id);
        alex.friends.add(mira.id);
    }

    public boolean handle(final Session session, final int category, final int type, final Frame.In in) throws IOException {
        if (category != 1) {
            return false;
        }
        final World.Player player = session.player;
        switch (type) {
        case 1:
            // around: a speech bubble (1,2 speaker id, text) for everyone on the map
            server.game.onMap(player.map, new Frame.Out(1, 2).i(player.id).msg(in.utf16()).bytes());
            break;
        case 0:
            // the world (1,1 Reward, text)
            everyone(player.reward(new Frame.Out(1, 1)).msg(in.utf16()).bytes());
            break;
        case 7: {
            // the association (1,8 Reward, text), to its members in the game
            if (player.clanRank < 0) {
                session.message("Вы не в ассоциации");
                break;
            }
            final byte[] line = player.reward(new Frame.Out(1, 8)).msg(in.utf16()).bytes();
            for (final Session other : server.sessions()) {
                if (other.player != null && other.player.clanRank >= 0 && player.association.equals(other.player.association)) {
                    other.send(line);
                }
            }
            break;
        }
        case 6:
            // to the GM: the line comes back on the GM channel (1,7 text)
            session.send(new Frame.Out(1, 7).msg(player.name + ": " + in.utf16()));
            break;
        case 2: {
            // private (1,3 Reward, text) to the addressee; the wanderer answers
            final String name = in.utf16();
            final String text = in.utf16();
            final World.Player target = world.playerNamed(name);
            if (target == null) {
                session.message("Игрок " + name + " не найден");
            } else if (world.bots.contains(target)) {
                session.send(target.reward(new Frame.Out(1, 3)).msg("Вы пишете: " + text));
            } else if (target.session == null) {
                session.message(name + " не в игре");
            } else {
                target.session.send(player.reward(new Frame.Out(1, 3)).msg(text));
            }
            break;
        }
        case 3: {
            // the addressee's inbox is full: the sender is told
            final World.Player sender = world.player(in.i());
            if (sender != null && sender.session != null) {
                sender.session.message("У игрока " + player.name + " нет места для сообщений");
            }
            break;
        }
        case 4: {
            // add a friend by name (1,4 Reward in the friends' colours: 0 in the game)
            final String name = in.utf16();
            final World.Player friend = world.playerNamed(name);
            if (friend == null || friend == player) {
                session.message("Игрок " + name + " не найден");
            } else if (player.friends.contains(friend.id)) {
                session.message(name + " уже в друзьях");
            } else {
                player.friends.add(friend.id);
                session.send(new Frame.Out(1, 4).i(friend.id).msg(world.online(friend) ? 0 : 7, friend.name).b(friend.role).b(friend.sign));
                session.message(name + " теперь в друзьях");
            }
            break;
        }
        case 5:
            player.friends.remove(Integer.valueOf(in.i()));
            break;
        default:
            return false;
        }
        return true;
    }

    /** Friends of a character coming or going see it move (1,5 online, 1,6 offline). */
    public void online(final Session session, final boolean online) {
        final byte[] frame = new Frame.Out(1, online ? 5 : 6).i(session.player.id).bytes();
        for (final Session other : server.sessions()) {
            if (other != session && other.player != null && other.player.friends.contains(session.player.id)) {
                other.send(frame);
            }
        }
    }

    private void everyone(final byte[] frame) {
        for (final Session session : server.sessions()) {
            if (session.player != null) {
                session.send(frame);
            }
        }
    }
}
