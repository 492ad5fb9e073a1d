package stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in game server (not the real one): the characters' items and money. It keeps
 * each character's inventory, stash, shelf, gold and reserve, and tells the client every change
 * (2,3 an item put in a cell, 2,4 a cell's count or 0 to empty it, 2,16 its lock, 2,0 field 1 gold
 * and field 2 reserve): the client never changes its own inventory. Its NPCs, ids 10 to 15 at
 * (3..8, 15) in the village, open the shops from their dialogs: the merchant (3,2), the storekeeper
 * (3,4), the car dealer (3,6), the shopkeeper (3,7 own shelf, 3,9 its name), the market with the
 * wanderer's shelf (3,8) and the master (3,3), who builds by its recipes. The static helpers are for the other parts too.
 */
final class Items implements Game.Handler {
    /** The car dealer's price, paid from the reserve. */
    static final int CAR_PRICE = 150;
    /** The merchant's groups: 0 sells for gold (a shop of type 1), 1 for the reserve (type 0). */
    private static final int[] SHOP_TYPES = {1, 0};
    private final World world;
    private final World.Item[][] shops = new World.Item[2][20];
    /** The master's recipes: the names of the parts in order, and the product. */
    private final Map<List<String>, World.Item> recipes = new HashMap<List<String>, World.Item>();

    Items(final GameServer server) {
        world = server.world;
        shops[0][0] = new World.Item("Зелье", 0, 0, 1, 0, 20, "Лечит питомца на 50 HP.");
        shops[0][1] = new World.Item("Книга", 2, 9, 1, 1, 10,
                "Книга о деревне.\nГлава 1. Старейшина.\nГлава 2. Лекарь.\nГлава 3. Сундук.\nГлава 4. Лес.\nГлава 5. Странник.\nГлава 6. Торговец.\nГлава 7. Мастер.");
        shops[0][2] = new World.Item("Камень", 3, 9, 1, 2, 1, "Простой камень.");
        shops[0][2].stack = 1;
        shops[0][3] = new World.Item("Меч", 4, 9, 1, 3, 5000, "Острый меч.");
        shops[1][0] = new World.Item("Эликсир", 5, 0, 1, 0, 10, "Восстанавливает 30 MP.");
        recipe(new World.Item("Амулет", 8, 9, 1, 0, 120, "Кольцо с кристаллом.\nСветится в темноте."), "Кольцо", "Кристалл");
        recipe(new World.Item("Настой", 0, 0, 1, 0, 40, "Лечит питомца на 50 HP.\nДаёт ему 30 MP."), "Зелье", "Эликсир");
        recipe(new World.Item("Карта леса", 1, 2, 1, 0, 70, "Путь через лес\nк дому в лесу."), "Свиток", "Книга", "Камень");
        world.playerNamed("Алекс").stash[0] = new World.Item("Кольцо", 6, 9, 1, 0, 40, "Серебряное кольцо.");
        world.bots.get(0).shelf[0] = new World.Item("Кристалл", 7, 9, 5, 0, 30, "Светится в темноте.");
        world.things.add(new World.Thing(10, 0, "Торговец", 1, 3, 3, 15, true)
                .says(new String[] {"Купите что-нибудь!"}, "Лавка", "Лавка за S", "Прощай")
                .does((session, choice) -> session.send(cells(new Frame.Out(3, 2).b(SHOP_TYPES[choice]).b(choice), shops[choice]))));
        world.things.add(new World.Thing(11, 0, "Кладовщик", 1, 4, 4, 15, true)
                .says(new String[] {"Я храню вещи."}, "Хранилище", "Прощай")
                .does((session, choice) -> session.send(stash(session.player))));
        world.things.add(new World.Thing(12, 0, "Автосалон", 1, 5, 5, 15, true)
                .says(new String[] {"Автомобили за S."}, "Купить", "Прощай")
                .does((session, choice) -> session.send(new Frame.Out(3, 6).i(CAR_PRICE))));
        world.things.add(new World.Thing(13, 0, "Лавочник", 1, 3, 6, 15, true)
                .says(new String[] {"Откройте свой магазин."}, "Полка", "Вывеска", "Прощай")
                .does((session, choice) -> session.send(choice == 0 ? cells(owner(new Frame.Out(3, 7), session.player), session.player.shelf)
                        : owner(new Frame.Out(3, 9), session.player))));
        // the shelf on the market is the wanderer's
        world.things.add(new World.Thing(14, 0, "Рынок", 1, 4, 7, 15, true)
                .says(new String[] {"Товары Странника."}, "Смотреть", "Прощай")
                .does((session, choice) -> session.send(cells(owner(new Frame.Out(3, 8), world.bots.get(0)), world.bots.get(0).shelf))));
        world.things.add(new World.Thing(15, 0, "Мастер", 1, 5, 8, 15, true)
                .says(new String[] {"Соберу из двух-трёх вещей одну."}, "Строить", "Прощай")
                .does((session, choice) -> session.send(new Frame.Out(3, 3))));
    }

    /** A recipe: one of each part makes the product. */
    private void recipe(final World.Item product, final String... parts) {
        final List<String> names = new ArrayList<String>(Arrays.asList(parts));
        Collections.sort(names);
        recipes.put(names, product);
    }

    /** The two header bytes of a shelf (3,7 3,8 3,9), echoed back by the client: its owner's id. */
    private static Frame.Out owner(final Frame.Out out, final World.Player owner) {
        return out.b(owner.id >> 8).b(owner.id);
    }

    /** The stash (3,4): two header bytes, echoed back by the client, then its items. */
    static Frame.Out stash(final World.Player player) {
        return cells(new Frame.Out(3, 4).b(0).b(0), player.stash);
    }

    /** byte n, then the items of a grid. */
    private static Frame.Out cells(final Frame.Out out, final World.Item[] cells) {
        out.b(World.count(cells));
        for (final World.Item item : cells) {
            if (item != null) {
                item.write(out);
            }
        }
        return out;
    }

    @Override
    public boolean handle(final Session session, final int category, final int type, final Frame.In in) throws IOException {
        final World.Player player = session.player;
        if (category == 2 && (type == 0 || type == 1)) {
            // use an item: 2,0 cell; 2,1 cell, pet
            final int cell = in.b();
            final World.Pet pet = type == 1 ? player.pets[in.b()] : null;
            final World.Item item = player.items[cell];
            if (pet != null) {
                pet.hp = pet.base[0];
                session.send(new Frame.Out(2, 2).b(pet.tier).b(4).i(pet.hp));
            }
            setCount(player, cell, item.quantity - 1);
            session.message("Использовано: " + item.name);
        } else if (category == 2 && type == 19) {
            // move: from, to; a taken cell swaps
            final int from = in.b();
            final int to = in.b();
            final World.Item moved = player.items[from];
            final World.Item other = player.items[to];
            put(player, moved, to);
            if (other != null) {
                put(player, other, from);
            } else {
                setCount(player, from, 0);
            }
        } else if (category == 2 && type == 6) {
            final int cell = in.b();
            if (player.items[cell].state == 1) {
                session.message("Предмет заблокирован");
            } else {
                setCount(player, cell, 0);
            }
        } else if (category == 2 && type == 21) {
            // lock: int cell, int 1; unlock: int cell, int 0, the account's password
            final int cell = in.i();
            final int lock = in.i();
            if (lock == 0 && !in.utf16().equals(session.account.password)) {
                session.message("Неверный пароль");
                return true;
            }
            player.items[cell].state = lock;
            session.send(new Frame.Out(2, 16).b(cell).b(lock));
            session.message(lock == 1 ? "Предмет заблокирован" : "Предмет разблокирован");
        } else if (category == 2 && type == 7) {
            // deposit: two header bytes, the inventory cell
            in.b();
            in.b();
            final int cell = in.b();
            final int free = freeCell(player.stash);
            if (free < 0) {
                session.message("Хранилище полно");
                return true;
            }
            final World.Item item = player.items[cell];
            setCount(player, cell, 0);
            item.cell = free;
            player.stash[free] = item;
        } else if (category == 2 && type == 8) {
            // withdraw: two header bytes, the stash cell
            takeBack(session, player.stash, in);
        } else if (category == 0 && type == 5) {
            // the merchant: group, cell, quantity; the mall's groups (5 to 7) are the mall's
            in.mark();
            final int group = in.b();
            if (group >= shops.length) {
                in.reset();
                return false;
            }
            buy(session, shops[group][in.b()], in.b(), SHOP_TYPES[group] == 0, "Не хватает денег");
        } else if (category == 0 && type == 15) {
            // sell: int cell; pays the sell price of each
            final int cell = in.i();
            final World.Item item = player.items[cell];
            earn(player, item.sellPrice * item.quantity);
            setCount(player, cell, 0);
        } else if (category == 0 && type == 7) {
            // a car: its type, paid from the reserve
            final int car = in.b();
            if (pay(player, CAR_PRICE, true)) {
                player.car = car;
                session.send(new Frame.Out(2, 1).b(1).b(car));
                session.message("Теперь у вас автомобиль");
            } else {
                session.message("Не хватает S");
            }
        } else if (category == 0 && type == 12) {
            // put up on the own shelf: two header bytes, cell, amount, int price
            in.b();
            in.b();
            final int cell = in.b();
            final int amount = in.b();
            final int price = in.i();
            final int free = freeCell(player.shelf);
            if (free < 0) {
                session.message("Полка полна");
                return true;
            }
            final World.Item item = copy(player.items[cell], amount);
            item.cell = free;
            item.price = price;
            player.shelf[free] = item;
            setCount(player, cell, player.items[cell].quantity - amount);
        } else if (category == 0 && type == 13) {
            // take back from the own shelf: two header bytes, shelf cell
            takeBack(session, player.shelf, in);
        } else if (category == 0 && type == 14) {
            in.b();
            in.b();
            player.shop = in.utf16();
            session.message("Магазин назван: " + player.shop);
        } else if (category == 0 && type == 11) {
            // buy from a player's shelf: the owner's id in two bytes, cell, quantity
            final World.Player owner = world.player(in.b() << 8 | in.b() & 0xFF);
            final int cell = in.b();
            final int quantity = in.b();
            final World.Item item = owner.shelf[cell];
            if (item == null || item.quantity < quantity) {
                session.message("Товар уже продан");
            } else if (!room(player, item, quantity)) {
                session.message("Нет места");
            } else if (!pay(player, item.price * quantity, false)) {
                session.message("Не хватает денег");
            } else {
                give(player, item, quantity);
                earn(owner, item.price * quantity);
                item.quantity -= quantity;
                if (item.quantity == 0) {
                    owner.shelf[cell] = null;
                }
                session.message("Куплено у " + owner.name + ": " + item.name + " x" + quantity);
            }
        } else if (category == 0 && type == 6) {
            // craft: byte n, n cells; the items of a recipe, one of each, become its product
            final World.Item[] parts = new World.Item[in.b()];
            final List<String> names = new ArrayList<String>();
            int freed = 0;
            for (int i = 0; i < parts.length; i++) {
                parts[i] = player.items[in.b()];
                freed += parts[i].quantity == 1 ? 1 : 0;
                names.add(parts[i].name);
            }
            Collections.sort(names);
            final World.Item product = recipes.get(names);
            if (product == null) {
                session.message("Из этих вещей ничего не построить");
            } else if (freeCell(player.items) < 0 && freed == 0) {
                session.message("Нет места");
            } else {
                for (final World.Item part : parts) {
                    setCount(player, part.cell, part.quantity - 1);
                }
                addItem(player, copy(product, 1));
                session.message("Построено: " + product.name);
            }
        } else {
            return false;
        }
        return true;
    }

    /** An item from a grid (stash, own shelf) back into the bag: two header bytes, then its cell. */
    private static void takeBack(final Session session, final World.Item[] grid, final Frame.In in) throws IOException {
        in.b();
        in.b();
        final int cell = in.b();
        if (addItem(session.player, grid[cell])) {
            grid[cell] = null;
        } else {
            session.message("Нет места");
        }
    }

    /**
     * A shop's sale: a quantity of an item, when it fits in the bag and is paid from gold or the
     * reserve, else a message (the shortage one when short); true when bought.
     */
    static boolean buy(final Session session, final World.Item item, final int quantity, final boolean reserve, final String shortage) {
        final World.Player player = session.player;
        if (!room(player, item, quantity)) {
            session.message("Нет места");
        } else if (!pay(player, item.price * quantity, reserve)) {
            session.message(shortage);
        } else {
            give(player, item, quantity);
            session.message("Куплено: " + item.name + " x" + quantity);
            return true;
        }
        return false;
    }

    /** Sends a frame to a character's client, when a client plays it. */
    static void tell(final World.Player player, final Frame.Out out) {
        if (player.session != null) {
            player.session.send(out);
        }
    }

    /** The first empty cell of a grid (inventory, stash, shelf), or -1. */
    static int freeCell(final World.Item[] cells) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /** A new item like the given one, with its own quantity. */
    static World.Item copy(final World.Item item, final int quantity) {
        final World.Item copy = new World.Item(item.name, item.icon, item.level, quantity, item.cell, item.price, item.description);
        copy.stack = item.stack;
        copy.sellPrice = item.sellPrice;
        copy.state = item.state;
        return copy;
    }

    /** Puts an item in an inventory cell and tells the client (2,3). */
    static void put(final World.Player player, final World.Item item, final int cell) {
        item.cell = cell;
        player.items[cell] = item;
        tell(player, item.write(new Frame.Out(2, 3)));
    }

    /** Puts an item in the first free inventory cell and tells the client; false when it is full. */
    static boolean addItem(final World.Player player, final World.Item item) {
        final int cell = freeCell(player.items);
        if (cell < 0) {
            return false;
        }
        put(player, item, cell);
        return true;
    }

    /** Whether a quantity of an item fits in the free inventory cells, in stacks of its stack size. */
    static boolean room(final World.Player player, final World.Item item, final int quantity) {
        return (quantity + item.stack - 1) / item.stack <= player.items.length - World.count(player.items);
    }

    /** Gives a quantity of an item in new cells, a stack each, and tells the client; check room first. */
    static void give(final World.Player player, final World.Item item, final int quantity) {
        for (int left = quantity; left > 0; left -= item.stack) {
            addItem(player, copy(item, Math.min(left, item.stack)));
        }
    }

    /** Sets the count of the item in an inventory cell, 0 takes it away, and tells the client (2,4). */
    static void setCount(final World.Player player, final int cell, final int quantity) {
        if (quantity > 0) {
            player.items[cell].quantity = quantity;
        } else {
            player.items[cell] = null;
        }
        tell(player, new Frame.Out(2, 4).b(cell).b(Math.max(quantity, 0)));
    }

    /** Takes gold, or the reserve, and tells the client (2,0 field 1 or 2); false, taking nothing, when short. */
    static boolean pay(final World.Player player, final int amount, final boolean reserve) {
        if ((reserve ? player.reserve : player.gold) < amount) {
            return false;
        }
        if (reserve) {
            player.reserve -= amount;
            tell(player, new Frame.Out(2, 0).b(2).i(player.reserve));
        } else {
            earn(player, -amount);
        }
        return true;
    }

    /** Gives gold and tells the client (2,0 field 1). */
    static void earn(final World.Player player, final int gold) {
        player.gold += gold;
        tell(player, new Frame.Out(2, 0).b(1).i(player.gold));
    }
}
