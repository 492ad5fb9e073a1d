package stub;

import java.io.IOException;

/**
 * Part of the stand-in game server (not the real one): the characters' pets. The roster and what
 * it does (order, name, release, lock), a pet's stats, skills and items, the keeper who stores
 * pets, and another player's pets. Every change is told to the client.
 */
final class Pets implements Game.Handler {
    private final World world;

    Pets(final GameServer server) {
        this.world = server.world;
        world.things.add(new World.Thing(20, 0, "Смотритель", 1, 3, 14, 17, false)
                .says(new String[] {"Я присмотрю за вашими питомцами."}, "Хранилище", "Уйти")
                .does((session, choice) -> storage(session, 20)));
    }

    /** Gives a character a pet in its first free place and tells its client (2,5); -1 when all are taken. */
    static int addPet(final World.Player player, final World.Pet pet) {
        for (int slot = 0; slot < player.pets.length; slot++) {
            if (player.pets[slot] == null) {
                pet.tier = slot;
                player.pets[slot] = pet;
                if (player.session != null) {
                    player.session.send(pet.write(new Frame.Out(2, 5)));
                }
                return slot;
            }
        }
        return -1;
    }

    /** Takes a pet from a character and tells its client (2,6). */
    static World.Pet removePet(final World.Player player, final int slot) {
        final World.Pet pet = player.pets[slot];
        player.pets[slot] = null;
        if (player.session != null) {
            player.session.send(new Frame.Out(2, 6).b(slot));
        }
        return pet;
    }

    /** The pet storage (3,5): owner (the keeper's id, or 0 for the car), mode 0, the stored pets. */
    static void storage(final Session session, final int owner) {
        final World.Pet[] stored = session.player.stored;
        final Frame.Out out = new Frame.Out(3, 5).b(owner).b(0).b(World.count(stored));
        for (final World.Pet pet : stored) {
            if (pet != null) {
                pet.write(out);
            }
        }
        session.send(out);
    }

    private static World.Pet pet(final World.Pet[] pets, final int slot) {
        return slot >= 0 && slot < pets.length ? pets[slot] : null;
    }

    public boolean handle(final Session session, final int category, final int type, final Frame.In in) throws IOException {
        final World.Player player = session.player;
        if (category == 0 && type == 10) {
            // another player's pets (0,7)
            final World.Player other = world.player(in.i());
            if (other == null) {
                session.message("Игрок не найден");
                return true;
            }
            final Frame.Out out = new Frame.Out(0, 7).b(other.pets.length).b(World.count(other.pets));
            for (final World.Pet pet : other.pets) {
                if (pet != null) {
                    pet.write(out);
                }
            }
            session.send(out);
            return true;
        }
        if (category != 2) {
            return false;
        }
        switch (type) {
        case 2: {
            // rename: the client has renamed it already
            final World.Pet pet = pet(player.pets, in.b());
            final String name = in.utf16();
            if (pet != null) {
                pet.name = name;
            }
            return true;
        }
        case 3: {
            // free points onto the seven stats; the new values (2,2 groups 6 and 3)
            final int slot = in.b();
            final World.Pet pet = pet(player.pets, slot);
            final int[] added = new int[in.b()];
            int sum = 0;
            for (int i = 0; i < added.length; i++) {
                added[i] = in.i();
                sum += added[i];
            }
            if (pet == null || sum > pet.points[7] || added.length > 7) {
                session.message("Нельзя распределить очки");
                return true;
            }
            for (int i = 0; i < added.length; i++) {
                pet.points[i] += added[i];
                pet.base[i] += added[i];
            }
            pet.points[7] -= sum;
            final Frame.Out points = new Frame.Out(2, 2).b(slot).b(6);
            for (final int v : pet.points) {
                points.s(v);
            }
            session.send(points);
            final Frame.Out values = new Frame.Out(2, 2).b(slot).b(3);
            for (final int v : pet.base) {
                values.s(v);
            }
            for (final int v : pet.resist) {
                values.s(v);
            }
            for (final int v : pet.growth) {
                values.s(v);
            }
            session.send(values);
            session.message("Очки распределены");
            return true;
        }
        case 4: {
            // new order: n old places, then n new places
            final int n = in.b();
            final int[] from = new int[n];
            for (int i = 0; i < n; i++) {
                from[i] = in.b();
            }
            final World.Pet[] order = new World.Pet[player.pets.length];
            for (int i = 0; i < n; i++) {
                final int to = in.b();
                final World.Pet pet = pet(player.pets, from[i]);
                if (pet != null && to >= 0 && to < order.length) {
                    pet.tier = to;
                    order[to] = pet;
                }
            }
            System.arraycopy(order, 0, player.pets, 0, order.length);
            return true;
        }
        case 5: {
            // an item off a pet into the bag (2,12 and 2,3)
            final int slot = in.b();
            final int index = in.b();
            final World.Pet pet = pet(player.pets, slot);
            final World.Item item = pet == null || index < 0 || index >= pet.equipment.length ? null : pet.equipment[index];
            if (item == null) {
                return true;
            }
            for (int cell = 0; cell < player.items.length; cell++) {
                if (player.items[cell] == null) {
                    pet.equipment[index] = null;
                    item.cell = cell;
                    player.items[cell] = item;
                    session.send(new Frame.Out(2, 12).b(slot).b(index));
                    session.send(item.write(new Frame.Out(2, 3)));
                    return true;
                }
            }
            session.message("Сумка полна");
            return true;
        }
        case 9: {
            // a pet into storage
            in.b();
            in.b();
            final int slot = in.b();
            final World.Pet pet = pet(player.pets, slot);
            int place = 0;
            while (place < player.stored.length && player.stored[place] != null) {
                place++;
            }
            if (pet == null || place == player.stored.length || World.count(player.pets) == 1) {
                session.message("Нельзя оставить питомца");
                return true;
            }
            removePet(player, slot);
            pet.tier = place;
            player.stored[place] = pet;
            return true;
        }
        case 10: {
            // a pet out of storage
            in.b();
            in.b();
            final int place = in.b();
            final World.Pet pet = pet(player.stored, place);
            if (pet == null || World.count(player.pets) == player.pets.length) {
                session.message("Нельзя забрать питомца");
                return true;
            }
            player.stored[place] = null;
            addPet(player, pet);
            return true;
        }
        case 14: {
            // forget a skill: the client has cleared it already
            final World.Pet pet = pet(player.pets, in.b());
            final int index = in.b();
            if (pet != null && index >= 0 && index < pet.skills.length) {
                pet.skills[index] = null;
            }
            return true;
        }
        case 15: {
            // release
            final int slot = in.b();
            if (pet(player.pets, slot) != null) {
                removePet(player, slot);
            }
            return true;
        }
        case 20: {
            // lock (1) or unlock (0, with the password): 2,15
            final int slot = in.i();
            final int lock = in.i();
            final World.Pet pet = pet(player.pets, slot);
            if (pet == null) {
                session.message("Питомец не найден");
            } else if (lock == 0 && !in.utf16().equals(session.account.password)) {
                session.message("Неверный пароль");
            } else {
                pet.locked = lock;
                session.send(new Frame.Out(2, 15).b(slot).b(lock));
                session.message(lock == 1 ? "Питомец заблокирован" : "Питомец разблокирован");
            }
            return true;
        }
        default:
            return false;
        }
    }
}
