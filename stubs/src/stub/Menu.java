package stub;

import java.io.IOException;

/**
 * Part of the stand-in game server (not the real one): what the client's main menu asks of it, the
 * settings (2,12), the character lock (2,22), the security password (2,23, 2,24), and a house
 * agent in the forest whose sale changes the character sheet (2,0 gold, 2,14 houses).
 */
final class Menu implements Game.Handler {
    static final int HOUSE_PRICE = 500;

    Menu(final GameServer server) {
        final World world = server.world;
        final World.Player alex = world.playerNamed("Алекс");
        alex.houses.add("Дом в деревне");
        world.things.add(new World.Thing(50, 1, "Маклер", 1, 0, 5, 69, true)
                .says(new String[] {"Дом в лесу: " + HOUSE_PRICE + " золотых."}, "Купить", "Нет")
                .does((session, choice) -> {
                    final World.Player player = session.player;
                    if (player.gold < HOUSE_PRICE) {
                        session.message("Не хватает золота");
                        return;
                    }
                    player.gold -= HOUSE_PRICE;
                    player.houses.add("Дом в лесу");
                    session.send(new Frame.Out(2, 0).b(1).i(player.gold));
                    session.send(player.houses(new Frame.Out(2, 14)));
                    session.message("Дом в лесу теперь ваш");
                }));
    }

    public boolean handle(final Session session, final int category, final int type, final Frame.In in) throws IOException {
        final World.Player player = session.player;
        if (category != 2) {
            return false;
        }
        if (type == 12) {
            // the settings: byte n, n bytes, kept for the next login
            final byte[] settings = new byte[in.b()];
            for (int i = 0; i < settings.length; i++) {
                settings[i] = (byte) in.b();
            }
            player.settings = settings;
        } else if (type == 22) {
            // the character lock: int 1 locks; int 0 and the security password unlock
            if (in.i() == 1) {
                player.blocked = 1;
                session.send(new Frame.Out(2, 17).b(1));
                session.message("Роль заблокирована");
            } else if (in.utf16().equals(player.password)) {
                player.blocked = 0;
                session.send(new Frame.Out(2, 17).b(0));
                session.message("Роль разблокирована");
            } else {
                session.message("Неверный пароль");
            }
        } else if (type == 23) {
            // the security password: the old one (not asked the first time), the new one
            final String old = in.utf16();
            final String changed = in.utf16();
            if (player.password != null && !player.password.equals(old)) {
                session.message("Неверный исходный пароль");
            } else {
                player.password = changed;
                session.message("Пароль блокировки изменён");
            }
        } else if (type == 24) {
            // forgotten: the password stays until the week is over
            session.message(player.password == null ? "Пароль блокировки не задан" : "Через неделю пароль блокировки станет 123456");
        } else {
            return false;
        }
        return true;
    }
}
