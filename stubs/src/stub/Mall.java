package stub;

import java.io.IOException;
import java.math.BigInteger;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in game server (not the real one): the mall (recharge, its records, the special
 * item shops) and the off-line hang. The recharge is billing: it always answers unpaid and credits
 * nothing.
 */
final class Mall implements Game.Handler {
    /** The recharge form's key: modulus keyA = 1009 x 1013 and exponent keyB; SECRET decrypts. */
    private static final long MODULUS = 1009L * 1013L, EXPONENT = 5;
    private static final BigInteger SECRET = BigInteger.valueOf(EXPONENT).modInverse(BigInteger.valueOf(1008L * 1012L));
    private static final String[] METHODS = {"SMS", "Карта оплаты"};
    private static final int[] AMOUNTS = {10, 30};
    /** The number the phone sends the mode-0 payment's text message to. */
    private static final String SMS_NUMBER = "7132";
    /** The special item shops (3,2) by group, paid from the reserve: 5 special items, 6 extended gems, 7 high jewelry. */
    private final Map<Integer, World.Item[]> groups = new HashMap<Integer, World.Item[]>();
    /** The purchases in the special item shops, by character id. */
    private final Map<Integer, List<Purchase>> purchases = new HashMap<Integer, List<Purchase>>();
    private final World world;

    /** A purchase in the mall: when, and the S it cost. */
    private static final class Purchase {
        final LocalDateTime time = LocalDateTime.now();
        final int cost;

        Purchase(final int cost) {
            this.cost = cost;
        }
    }

    Mall(final GameServer server) {
        this.world = server.world;
        groups.put(5, new World.Item[] {new World.Item("Крылья", 2, 2, 1, 0, 50, "Ускоряют шаг."), new World.Item("Маска", 3, 2, 1, 1, 40, "Скрывает лицо.")});
        groups.put(6, new World.Item[] {new World.Item("Рубин", 4, 0, 1, 0, 30, "Сила питомца +5."), new World.Item("Сапфир", 5, 0, 1, 1, 30, "Защита питомца +5.")});
        groups.put(7, new World.Item[] {new World.Item("Кольцо", 6, 0, 1, 0, 80, "Скорость питомца +5."), new World.Item("Амулет", 7, 0, 1, 1, 90, "Магия питомца +5.")});
    }

    public boolean handle(final Session session, final int category, final int type, final Frame.In in) throws IOException {
        final World.Player player = session.player;
        if (category == 126 && type == 6) {
            // the payment methods
            final Frame.Out out = new Frame.Out(126, 6).i(METHODS.length);
            for (final String method : METHODS) {
                out.utf8(method);
            }
            session.send(out);
        } else if (category == 126 && type == 7) {
            // the chosen method's form: 0 a text message the phone sends, 1 a card
            final Frame.Out out = new Frame.Out(126, 5).l(MODULUS).l(EXPONENT);
            if (in.i() == 0) {
                out.i(0).i(1).utf8("Оплата SMS").i(AMOUNTS.length);
                for (final int amount : AMOUNTS) {
                    out.utf8(SMS_NUMBER).utf8(amount + " руб.").utf8("PAY" + amount + "-" + player.id);
                }
                out.i(0);
            } else {
                out.i(1).i(player.id).i(1).utf8("Оплата картой").i(1).utf8("Ваучер").i(AMOUNTS.length);
                for (final int amount : AMOUNTS) {
                    out.utf8(amount + " руб.");
                }
                out.i(1).i(1).i(0);
            }
            session.send(out);
        } else if (category == 126 && type == 5) {
            // the card form: card id, voucher, amount, the card number and the password encrypted
            in.i();
            in.i();
            final int amount = AMOUNTS[in.i()];
            session.message("Оплата " + amount + " руб. картой " + decrypt(in) + " не прошла");
        } else if (category == 126 && type == 4) {
            // the recharge record, this and the last month: no payment is ever paid
            session.send(new Frame.Out(126, 4).i(0).i(0));
        } else if (category == 126 && type == 8) {
            // the consumption record (126,7): the purchases of this week, then those of the last one
            final LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
            final Frame.Out out = new Frame.Out(126, 7);
            week(out, player, monday, monday.plusWeeks(1));
            week(out, player, monday.minusWeeks(1), monday);
            session.send(out);
        } else if (category == 0 && type == 5) {
            // a special item: group, cell, quantity, paid from the reserve
            final World.Item item = groups.get(in.b())[in.b()];
            final int quantity = in.b();
            if (Items.buy(session, item, quantity, true, "Не хватает S")) {
                purchases.computeIfAbsent(player.id, id -> new ArrayList<Purchase>()).add(new Purchase(item.price * quantity));
            }
        } else if (category == 0 && type == 9) {
            final int group = in.b();
            final Frame.Out out = new Frame.Out(3, 2).b(0).b(group).b(groups.get(group).length);
            for (final World.Item item : groups.get(group)) {
                item.write(out);
            }
            session.send(out);
        } else if (category == 2 && type == 16) {
            // the hang's settings: four thresholds, the attack, four medicine levels
            player.hang = new byte[9];
            for (int i = 0; i < player.hang.length; i++) {
                player.hang[i] = (byte) in.b();
            }
            session.send(new Frame.Out(2, 13).b(1));
            session.send(world.bots.get(0).reward(new Frame.Out(1, 3)).msg(player.name + ", удачной охоты!"));
            battle(session, player.pets[0]);
        } else if (category == 2 && type == 17) {
            player.hang = null;
            session.send(new Frame.Out(2, 13).b(0));
        } else {
            return false;
        }
        return true;
    }

    /** int n, then each purchase made from one day to another: month, day, hour, minute, int S. */
    private void week(final Frame.Out out, final World.Player player, final LocalDate from, final LocalDate to) {
        final List<Purchase> week = new ArrayList<Purchase>();
        for (final Purchase purchase : purchases.getOrDefault(player.id, new ArrayList<Purchase>())) {
            if (!purchase.time.toLocalDate().isBefore(from) && purchase.time.toLocalDate().isBefore(to)) {
                week.add(purchase);
            }
        }
        out.i(week.size());
        for (final Purchase purchase : week) {
            out.b(purchase.time.getMonthValue()).b(purchase.time.getDayOfMonth()).b(purchase.time.getHour()).b(purchase.time.getMinute()).i(purchase.cost);
        }
    }

    /** The card number: each int is ((byte << 8) | random)^keyB mod keyA. */
    private static String decrypt(final Frame.In in) throws IOException {
        final StringBuilder card = new StringBuilder();
        for (int n = in.i(); n > 0; n--) {
            card.append((char) (BigInteger.valueOf(in.i()).modPow(SECRET, BigInteger.valueOf(MODULUS)).intValue() >> 8));
        }
        return card.toString();
    }

    /** A battle the stand-in plays for the hanging character: its pet beats a wolf (6,0 then 6,1). */
    private static void battle(final Session session, final World.Pet pet) {
        final Frame.Out start = new Frame.Out(6, 0).b(0).b(2);
        start.b(pet.tier).b(0).msg(session.player.name).msg(pet.name).s(pet.portrait).b(0).b(pet.hp * 100 / pet.base[0]).b(pet.mp * 100 / pet.base[1]);
        start.b(-1).b(-1).b(-1).b(-1).b(-1).b(-1);
        start.b(0).b(3).msg("Дикий").msg("Волк").s(5).b(0).b(100).b(100).b(-1).b(-1).b(-1).b(-1).b(-1).b(-1);
        session.send(start);
        session.send(new Frame.Out(6, 1).b(0).b(0).b(3).b(0).s(pet.attack).b(5).b(3).b(9));
    }
}
