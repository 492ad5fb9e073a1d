package stub;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in game server (not the real one): trade between two players on one map
 * (category 4). 4,0 asks a character (int id), whose side opens (4,0 the asker's name); the
 * asker's client has opened its own side already (a 4,0 back would reset it). An offer 4,1 (byte
 * n, n inventory cells, int gold, byte pet place or -1) goes to the partner as items, gold and pet
 * (4,1); 4,2 confirms the own offer, and once both sides confirmed the items, gold and pets change
 * hands (with the items' and pets' updates) and the trade closes on both sides (4,2); 4,3 cancels,
 * closing the partner's side, and nothing changes hands.
 */
final class Trade implements Game.Handler {
    private final World world;
    /** Each trading character's side of its trade. */
    private final Map<World.Player, Side> sides = new HashMap<World.Player, Side>();

    /** What one side offers and whether it confirmed. */
    private static final class Side {
        final World.Player partner;
        int[] cells;
        int gold, pet;
        boolean confirmed;

        Side(final World.Player partner) {
            this.partner = partner;
        }
    }

    Trade(final GameServer server) {
        this.world = server.world;
    }

    public boolean handle(final Session session, final int category, final int type, final Frame.In in) throws IOException {
        if (category != 4) {
            return false;
        }
        final World.Player player = session.player;
        final Side side = sides.get(player);
        if (type == 0) {
            final World.Player partner = world.player(in.i());
            if (side != null || partner == null || partner == player || partner.session == null || partner.map != player.map || sides.containsKey(partner)) {
                session.send(new Frame.Out(4, 2));
                session.message((partner == null ? "Игрок" : partner.name) + " не может торговать");
                return true;
            }
            sides.put(player, new Side(partner));
            sides.put(partner, new Side(player));
            Items.tell(partner, new Frame.Out(4, 0).msg(player.name));
        } else if (side == null) {
            return true;
        } else if (type == 1) {
            final int[] cells = new int[in.b()];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = in.b();
            }
            side.cells = cells;
            side.gold = in.i();
            side.pet = in.b();
            if (!holds(player, side)) {
                side.cells = null;
                session.message("Неверное предложение");
                return true;
            }
            final Frame.Out offer = new Frame.Out(4, 1).b(cells.length);
            for (final int cell : cells) {
                player.items[cell].write(offer);
            }
            offer.i(side.gold).b(side.pet < 0 ? 0 : 1);
            if (side.pet >= 0) {
                player.pets[side.pet].write(offer);
            }
            Items.tell(side.partner, offer);
        } else if (type == 2) {
            if (side.cells != null) {
                side.confirmed = true;
                if (sides.get(side.partner).confirmed) {
                    swap(player, side, side.partner, sides.get(side.partner));
                }
            }
        } else if (type == 3) {
            close(player, side);
        }
        return true;
    }

    /** A character leaving the game cancels its trade. */
    public void online(final Session session, final boolean online) {
        final Side side = sides.get(session.player);
        if (!online && side != null) {
            close(session.player, side);
        }
    }

    /** Cancels a trade: the partner's side closes (4,2) with a message. */
    private void close(final World.Player player, final Side side) {
        sides.remove(player);
        sides.remove(side.partner);
        Items.tell(side.partner, new Frame.Out(4, 2));
        Items.tell(side.partner, new Frame.Out(1, 0).msg("Сделка отменена"));
    }

    /** Whether a character still has what its side offers. */
    private static boolean holds(final World.Player player, final Side side) {
        for (final int cell : side.cells) {
            if (cell < 0 || cell >= player.items.length || player.items[cell] == null) {
                return false;
            }
        }
        return side.gold >= 0 && side.gold <= player.gold && (side.pet < 0 || side.pet < player.pets.length && player.pets[side.pet] != null);
    }

    /** Whether a character has room for what the partner gives in place of what it gives. */
    private static boolean room(final World.Player player, final Side side, final Side other) {
        return World.count(player.items) - side.cells.length + other.cells.length <= player.items.length
                && World.count(player.pets) - (side.pet < 0 ? 0 : 1) + (other.pet < 0 ? 0 : 1) <= player.pets.length;
    }

    /** Both confirmed: the items, gold and pets change hands, and the trade closes on both sides. */
    private void swap(final World.Player a, final Side as, final World.Player b, final Side bs) {
        sides.remove(a);
        sides.remove(b);
        final String text;
        if (holds(a, as) && holds(b, bs) && room(a, as, bs) && room(b, bs, as)) {
            final World.Item[] fromA = take(a, as);
            final World.Item[] fromB = take(b, bs);
            final World.Pet petA = as.pet < 0 ? null : Pets.removePet(a, as.pet);
            final World.Pet petB = bs.pet < 0 ? null : Pets.removePet(b, bs.pet);
            for (final World.Item item : fromB) {
                Items.addItem(a, item);
            }
            for (final World.Item item : fromA) {
                Items.addItem(b, item);
            }
            if (petB != null) {
                Pets.addPet(a, petB);
            }
            if (petA != null) {
                Pets.addPet(b, petA);
            }
            Items.earn(a, bs.gold - as.gold);
            Items.earn(b, as.gold - bs.gold);
            text = "Сделка состоялась";
        } else {
            text = "Сделка не состоялась";
        }
        for (final World.Player player : new World.Player[] {a, b}) {
            Items.tell(player, new Frame.Out(4, 2));
            Items.tell(player, new Frame.Out(1, 0).msg(text));
        }
    }

    /** Takes the offered items out of a character's inventory. */
    private static World.Item[] take(final World.Player player, final Side side) {
        final World.Item[] items = new World.Item[side.cells.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = player.items[side.cells[i]];
            Items.setCount(player, side.cells[i], 0);
        }
        return items;
    }
}
