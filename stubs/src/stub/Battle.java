package stub;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in game server (not the real one): battles (category 6). A robber and his chief
 * on map 0 fight when asked in their dialogs, and the wanderer takes a duel (2,13 id). The player's
 * pet stands in slot 0, the opponents in 3 to 5; each round is played from the client's choice and
 * the pets' stats and sent as one script (6,1).
 */
final class Battle implements Game.Handler {
    private final GameServer server;
    private final Map<World.Player, Fight> fights = new HashMap<World.Player, Fight>();

    /** One pet in a battle slot. */
    private static final class Unit {
        final String owner;
        final World.Pet pet;
        final byte[] status = {-1, -1, -1, -1, -1, -1};
        boolean guard;

        Unit(final String owner, final World.Pet pet) {
            this.owner = owner;
            this.pet = pet;
        }
    }

    private static final class Fight {
        final Unit[] units = new Unit[6];
        /** Whether losing sends the player back to the village's start. */
        boolean home;
        /** 3 shows the player's half in slots 3 to 5 and the opponents in 0 to 2. */
        int shift;
    }

    Battle(final GameServer server) {
        this.server = server;
        final World world = server.world;
        world.things.add(new World.Thing(40, 0, "Разбойник", 2, 3, 8, 11, false)
                .says(new String[] {"Кошелёк или бой!"}, "Сразиться", "Сразиться справа", "Уйти")
                .does((session, choice) -> {
                    final Fight fight = new Fight();
                    fight.shift = 3 * choice;
                    fight.units[3] = new Unit("Разбойник", beast(0, "Крыса", 4));
                    fight.units[4] = new Unit("Разбойник", beast(1, "Волк", 5));
                    fight.units[5] = new Unit("Разбойник", beast(2, "Кабан", 4));
                    start(session, fight);
                }));
        world.things.add(new World.Thing(41, 0, "Атаман", 2, 5, 10, 11, false)
                .says(new String[] {"Со мной лучше не связываться."}, "Сразиться", "Уйти")
                .does((session, choice) -> {
                    final Fight fight = new Fight();
                    fight.units[3] = new Unit("Атаман", new World.Pet(0, "Медведь", "Зверь", 5, 30));
                    fight.home = true;
                    start(session, fight);
                }));
    }

    /** A robber's weak pet. */
    private static World.Pet beast(final int tier, final String name, final int portrait) {
        final World.Pet pet = new World.Pet(tier, name, "Зверь", portrait, 0);
        pet.attack = 15;
        pet.hp = pet.base[0] = 40;
        return pet;
    }

    @Override
    public boolean handle(final Session session, final int category, final int type, final Frame.In in) throws IOException {
        if (category == 2 && type == 13) {
            final World.Player other = server.world.player(in.i());
            if (other != null && server.world.bots.contains(other) && other.map == session.player.map) {
                final Fight fight = new Fight();
                fight.units[3] = new Unit(other.name, other.pets[0]);
                start(session, fight);
            } else {
                session.message("Игрок не отвечает");
            }
            return true;
        }
        final Fight fight = fights.get(session.player);
        if (category != 6 || fight == null) {
            return false;
        }
        final World.Player player = session.player;
        final Unit own = fight.units[0];
        final Frame.Out round = new Frame.Out(6, 1);
        if (own.guard) {
            own.guard = false;
            own.status[0] = -1;
            round.b(6).b(at(fight, 0)).raw(own.status);
        }
        switch (type) {
        case 0: {
            final int slot = at(fight, in.b());
            if (fight.units[slot] != null) {
                attack(session, fight, 0, slot, round);
            }
            break;
        }
        case 1: {
            final int slot = at(fight, in.b());
            final int index = in.b();
            final World.Skill skill = own.pet.skills[index];
            final Unit target = fight.units[slot];
            if (skill != null && target != null && skill.cost < own.pet.mp) {
                own.pet.mp -= skill.cost;
                int damage = 0;
                int heal = 0;
                if (skill.mode == 0) {
                    damage = Math.max(1, skill.power + own.pet.magic / 2 - target.pet.defense / 2);
                    target.pet.hp = Math.max(0, target.pet.hp - damage);
                    target.status[0] = (byte) skill.element;
                } else {
                    heal = Math.min(skill.power, target.pet.base[0] - target.pet.hp);
                    target.pet.hp += heal;
                }
                round.b(1).b(1).b(at(fight, slot)).b(hp(target)).b(mp(target)).s(damage).s(heal).raw(target.status);
                round.b(at(fight, 0)).msg(skill.name).b(skill.element).b(index).s(1).s(skill.cost).b(hp(own)).b(mp(own));
                update(session, target);
                update(session, own);
                beaten(fight, slot, round);
            }
            break;
        }
        case 2: {
            final int slot = at(fight, in.b());
            final World.Item item = player.items[in.b()];
            final Unit target = fight.units[slot];
            if (item != null && item.level == 0 && target != null && slot < 3) {
                final int heal = Math.min(50, target.pet.base[0] - target.pet.hp);
                target.pet.hp += heal;
                round.b(2).b(at(fight, slot)).b(hp(target)).b(mp(target)).s(0).s(heal);
                update(session, target);
                Items.setCount(player, item.cell, item.quantity - 1);
            }
            break;
        }
        case 3: {
            final World.Pet pet = player.pets[in.b()];
            if (pet != null && pet != own.pet && pet.hp > 0) {
                fight.units[0] = new Unit(player.name, pet);
                combatant(round.b(3), fight.units[0], at(fight, 0));
            }
            break;
        }
        case 4: {
            final int slot = at(fight, in.b());
            final World.Item item = player.items[in.b()];
            if (item != null && item.level == 3 && slot >= 3 && fight.units[slot] != null && World.count(player.pets) < player.pets.length) {
                final World.Pet pet = fight.units[slot].pet;
                fight.units[slot] = null;
                round.b(4).b(at(fight, 0)).b(at(fight, slot)).b(5).b(at(fight, slot)).b(8).msg("Пойман питомец " + pet.name);
                Pets.addPet(player, pet);
                Items.setCount(player, item.cell, item.quantity - 1);
            }
            break;
        }
        case 5:
            own.guard = true;
            own.status[0] = 2;
            round.b(8).msg(player.name + ": защита").b(6).b(at(fight, 0)).raw(own.status);
            break;
        case 6:
            fights.remove(player);
            session.send(round.b(7).b(at(fight, 0)));
            return true;
        default:
            return false;
        }
        if (!opponents(fight)) {
            fights.remove(player);
            final World.Item potion = player.items[0];
            if (potion != null) {
                Items.setCount(player, potion.cell, potion.quantity + 1);
            }
            Items.earn(player, 50);
            session.send(round.b(8).msg("Победа! +50 золотых").b(9));
            return true;
        }
        for (int slot = 3; slot < 6 && fight.units[0].pet.hp > 0; slot++) {
            if (fight.units[slot] != null) {
                attack(session, fight, slot, 0, round);
            }
        }
        boolean lost = true;
        for (final World.Pet pet : player.pets) {
            if (pet != null && pet.hp > 0) {
                lost = false;
            }
        }
        if (lost) {
            fights.remove(player);
            session.send(round.b(8).msg("Поражение").b(9));
            if (fight.home) {
                server.game.move(session, 0, 3, 3);
            }
        } else {
            session.send(round);
        }
        return true;
    }

    /** Opens the battle (6,0) with the player's first pet still standing in slot 0. */
    private void start(final Session session, final Fight fight) {
        for (final World.Pet pet : session.player.pets) {
            if (pet != null && pet.hp > 0 && fight.units[0] == null) {
                fight.units[0] = new Unit(session.player.name, pet);
            }
        }
        if (fight.units[0] == null) {
            session.message("Питомцы не могут сражаться");
            return;
        }
        fights.put(session.player, fight);
        int n = 0;
        for (final Unit unit : fight.units) {
            if (unit != null) {
                n++;
            }
        }
        final Frame.Out out = new Frame.Out(6, 0).b(at(fight, 0)).b(n);
        for (int slot = 0; slot < 6; slot++) {
            if (fight.units[slot] != null) {
                combatant(out, fight.units[slot], at(fight, slot));
            }
        }
        session.send(out);
    }

    /** The combatant record: roster index, slot, owner, pet, portrait, base, HP and MP in %, status. */
    private static Frame.Out combatant(final Frame.Out out, final Unit unit, final int slot) {
        return out.b(unit.pet.tier).b(slot).msg(unit.owner).msg(unit.pet.name).s(unit.pet.portrait).b(0).b(hp(unit)).b(mp(unit)).raw(unit.status);
    }

    /** An attack (task 0), halved by guard, and the target's defeat. */
    private void attack(final Session session, final Fight fight, final int from, final int to, final Frame.Out round) {
        final Unit target = fight.units[to];
        int damage = Math.max(1, fight.units[from].pet.attack - target.pet.defense / 2);
        if (target.guard) {
            damage = Math.max(1, damage / 2);
        }
        target.pet.hp = Math.max(0, target.pet.hp - damage);
        round.b(0).b(at(fight, from)).b(at(fight, to)).b(hp(target)).s(damage);
        update(session, target);
        beaten(fight, to, round);
    }

    /** A pet without HP leaves the battle (task 5). */
    private static void beaten(final Fight fight, final int slot, final Frame.Out round) {
        if (fight.units[slot].pet.hp == 0) {
            round.b(5).b(at(fight, slot));
            if (slot > 0) {
                fight.units[slot] = null;
            }
        }
    }

    /** A slot as the client sees it from one the fight keeps, and back. */
    private static int at(final Fight fight, final int slot) {
        return (slot + fight.shift) % 6;
    }

    private static boolean opponents(final Fight fight) {
        for (int slot = 3; slot < 6; slot++) {
            if (fight.units[slot] != null) {
                return true;
            }
        }
        return false;
    }

    private static int hp(final Unit unit) {
        return 100 * unit.pet.hp / unit.pet.base[0];
    }

    private static int mp(final Unit unit) {
        return 100 * unit.pet.mp / unit.pet.base[1];
    }

    /** HP and MP of the player's own pet (2,2 groups 4 and 5). */
    private static void update(final Session session, final Unit unit) {
        if (session.player.pets[unit.pet.tier] == unit.pet) {
            session.send(new Frame.Out(2, 2).b(unit.pet.tier).b(4).i(unit.pet.hp));
            session.send(new Frame.Out(2, 2).b(unit.pet.tier).b(5).i(unit.pet.mp));
        }
    }
}
