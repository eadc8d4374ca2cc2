/*
 * Stores government purchase quests in the quests table and rebuilds Quest records from rows. byId
 * and active both go through list, which appends a SQL tail to a fixed SELECT. create inserts a
 * row and reads it back by generated key. deliver runs inside Tx.run: it loads the quest, caps the
 * quantity at the remaining amount, prices it with Quest.rewardFor, pays through Treasury.payOut,
 * then increments delivered. generate sizes quests from random sell-enabled market items, and
 * adoptWorldTime gives world-tick expiry to open quests that only have a wall-clock one.
 */
package kr.zallenex.core.market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import kr.zallenex.core.db.Tx;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Treasury;
import kr.zallenex.core.time.WorldTime;

/**
 * 정부 매입 퀘스트의 생성, 조회, 납품.
 */
public final class Quests {

    public record Delivery(int delivered, long reward, boolean completed) {}

    /**
     * The column order fixes the result-set indices read in list.
     */
    private static final String COLS = "id, item_id, needed, delivered, reward_per_unit, created_at, expires_world_tick, reward_exact";

    public static Quest create(Connection c, String itemId, int needed, long rewardPerUnit,
                               long now, long worldTick, long durationTicks) throws SQLException {
        // A null exact reward stores NULL, and list then falls back to reward_per_unit as the
        // exact rate.
        return create(c, itemId, needed, rewardPerUnit, null, now, worldTick, durationTicks);
    }

    private static Quest create(Connection c, String itemId, int needed, long rewardPerUnit,
                                BigDecimal rewardExact, long now,
                                long worldTick, long durationTicks) throws SQLException {
        // expires_at is written as 0. Expiry for new quests is expires_world_tick only.
        try (var ps = c.prepareStatement(
                "INSERT INTO quests(item_id, needed, reward_per_unit, created_at, expires_at, expires_world_tick, reward_exact) VALUES (?, ?, ?, ?, 0, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, itemId);
            ps.setInt(2, needed);
            ps.setLong(3, rewardPerUnit);
            ps.setLong(4, now);
            // addExact throws ArithmeticException if the end tick overflows.
            ps.setLong(5, Math.addExact(worldTick, durationTicks));
            ps.setString(6, rewardExact == null ? null : rewardExact.toPlainString());
            ps.executeUpdate();
            try (var k = ps.getGeneratedKeys()) {
                k.next();
                // Reading the row back makes the returned Quest carry the stored values, including
                // reward_exact parsed back from text.
                return byId(c, k.getLong(1)).orElseThrow();
            }
        }
    }

    public static Optional<Quest> byId(Connection c, long id) throws SQLException {
        var l = list(c, "WHERE id = " + id);
        return l.isEmpty() ? Optional.empty() : Optional.of(l.get(0));
    }

    /** 만료되지 않은 미완료 퀘스트를 만료가 가까운 순으로 조회한다. */
    public static List<Quest> active(Connection c, long worldTick) throws SQLException {
        return list(c, "WHERE delivered < needed AND expires_world_tick > " + worldTick
                + " ORDER BY expires_world_tick");
    }

    /**
     * 납품: 트랜잭션 안에서 {@code available} 중 남은 수량만큼 받고 보상을 지급한다.
     * 납품할 수 없거나 보상이 0이면 {@code (0, 0, false)}를 돌려준다.
     */
    public static Delivery deliver(Connection c, UUID player, long questId, int available,
                                   long now, long worldTick) throws Exception {
        return deliver(c, player, questId, available, now, worldTick, Treasury.Policy.OFF);
    }

    public static Delivery deliver(Connection c, UUID player, long questId, int available,
                                   long now, long worldTick, Treasury.Policy tp) throws Exception {
        return Tx.run(c, () -> {
            var qo = byId(c, questId);
            // Expiry is exclusive: a quest with expiresWorldTick 100 rejects deliveries at tick
            // 100.
            if (qo.isEmpty() || qo.get().expiresWorldTick() <= worldTick || qo.get().remaining() == 0 || available < 1) {
                return new Delivery(0, 0, false);
            }
            Quest q = qo.get();
            // Example: remaining 5 and available 8 deliver 5.
            int n = Math.min(available, q.remaining());
            long reward = q.rewardFor(n);
            // With a fractional rate, small deliveries can be worth 0. At rate 0.3, 3 units give
            // floor(0.9) - 0 = 0, so nothing is paid or counted.
            if (reward == 0L) return new Delivery(0, 0, false);
            // Payment happens before the counter update, and both run in the same Tx.run call.
            Treasury.payOut(c,
                    Accounts.playerAccount(c, player, now),
                    reward, "quest.reward", q.itemId() + " x" + n, player, now, tp);
            try (var ps = c.prepareStatement(
                    "UPDATE quests SET delivered = delivered + ? WHERE id = ?")) {
                ps.setInt(1, n);
                ps.setLong(2, questId);
                ps.executeUpdate();
            }
            // Completion is judged from the quest as loaded at the start of this call plus n.
            return new Delivery(n, reward, q.delivered() + n >= q.needed());
        });
    }

    /** 국가 매입 퀘스트 자동 생성.
     * - needed: 10000~50000 사이 무작위 가치를 기준가로 나눈 개수, 16~2000으로 제한
     * - reward: 매도 단가의 1.5배 */
    public static List<Quest> generate(Connection c, Random random, int n,
                                       long now, long worldTick, long durationTicks) throws SQLException {
        // Copied into an ArrayList because Collections.shuffle needs a modifiable list.
        List<MarketItem> items = new ArrayList<>(Market.all(c).stream().filter(MarketItem::sellEnabled).toList());
        Collections.shuffle(items, random);
        List<Quest> made = new ArrayList<>();
        for (MarketItem it : items) {
            if (made.size() >= n) break;
            // The target value ranges over 10000 to 50000 inclusive.
            long value = 10_000 + random.nextInt(40_001);
            // Example: value 25000 at basePrice 100 needs 250. A basePrice of 0 or less divides by
            // 1, so needed is clamped to 2000.
            int needed = (int) Math.max(16, Math.min(2000, value / Math.max(1, it.basePrice())));
            if (it.postedSell() == null) {
                // Without a posted sell price, the reward is an integer unit of 1.5 times
                // sellUnit, rounded, at least 1.
                long reward = Math.max(1, Math.round(it.sellUnit() * 1.5));
                made.add(create(c, it.itemId(), needed, reward, now, worldTick, durationTicks));
                continue;
            }
            BigDecimal exact = it.sellExact().multiply(new BigDecimal("1.5"));
            if (exact.signum() <= 0) continue;
            // 모두 납품했을 때 총 보상이 최소 1이 되도록 needed를 늘린다.
            BigDecimal minimum = BigDecimal.ONE.divide(exact, 0, RoundingMode.CEILING);
            // Example: exact 0.3 gives minimum ceil(1/0.3) = 4. Items that would need more than
            // 2000 units are skipped.
            if (minimum.compareTo(BigDecimal.valueOf(2000)) > 0) continue;
            needed = Math.max(needed, minimum.intValueExact());
            try {
                // 총 보상과 정수 단가가 long 범위에 드는지 확인한다.
                exact.multiply(BigDecimal.valueOf(needed)).setScale(0, RoundingMode.FLOOR).longValueExact();
                // The integer unit is floored and can be 0 while reward_exact keeps the fraction
                // that rewardFor uses.
                long unit = exact.setScale(0, RoundingMode.FLOOR).longValueExact();
                made.add(create(c, it.itemId(), needed, unit, exact, now, worldTick, durationTicks));
            } catch (ArithmeticException tooLarge) {
                // long 범위를 넘는 품목은 건너뛴다.
            }
        }
        return made;
    }

    /** 벽시계 만료 시각만 있는 진행 중 퀘스트에 월드틱 만료를 채운다. */
    static void adoptWorldTime(Connection c, long now, long worldTick) throws SQLException {
        // Only open quests whose wall-clock deadline is still ahead and that have no world-tick
        // expiry are converted. Rows already past their deadline are left as they are.
        try (var find = c.prepareStatement("SELECT id, expires_at FROM quests WHERE delivered < needed "
                + "AND expires_at > ? AND expires_world_tick IS NULL");
             var update = c.prepareStatement("UPDATE quests SET expires_world_tick = ? WHERE id = ?")) {
            find.setLong(1, now);
            try (var rows = find.executeQuery()) {
                while (rows.next()) {
                    update.setLong(1, WorldTime.fromLegacyDeadline(rows.getLong(2), now, worldTick));
                    update.setLong(2, rows.getLong(1));
                    update.addBatch();
                }
            }
            // All conversions are sent as one batch after the scan finishes.
            update.executeBatch();
        }
    }

    private static List<Quest> list(Connection c, String tail) throws SQLException {
        List<Quest> l = new ArrayList<>();
        try (var ps = c.prepareStatement("SELECT " + COLS + " FROM quests " + tail);
             var rs = ps.executeQuery()) {
            while (rs.next()) {
                String exact = rs.getString(8);
                long unit = rs.getLong(5);
                l.add(new Quest(rs.getLong(1), rs.getString(2), rs.getInt(3), rs.getInt(4),
                        unit, rs.getLong(6), rs.getLong(7),
                        exact == null ? BigDecimal.valueOf(unit) : new BigDecimal(exact)));
            }
        }
        return l;
    }

    private Quests() {}
}
