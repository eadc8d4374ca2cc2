/*
 * Samples the purchase cost of a weighted basket of market items every hour, reduces each KST day
 * to per-item median costs, and compares consecutive days to get a cost index, a per-participant
 * consumption change and a rate decision. run is the driver: inside one transaction it starts a
 * new basket version when the mode or basket definition changes, samples quotes, and, once a day's
 * review hour has passed, calls finishDay and then review. State carried between calls lives in Kv
 * keys (version, mode, definition, last finished day, last rate review, streak, direction, last
 * change, shadow rate) and in the purchase_* tables. In shadow mode a rate step only updates the
 * stored shadow rate. In active mode it is published through BankRates and the index is bridged
 * into PriceIndex. activity, manualPublished and status are side entry points that record
 * participants, reset confirmations and report the latest stored review.
 */
package kr.zallenex.core.market;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.bank.BankRates;
import kr.zallenex.core.db.Kv;
import kr.zallenex.core.db.Tx;

/**
 * 구매 바구니 견적을 시간별로 표본 추출해 일별 구매 지수를 산출하고, 그 결과로 기준금리 자동 검토를 수행한다.
 *
 * <p>공개 시장이 활성화되지 않은 동안에는 실제 기준금리 대신 그림자 금리만 갱신한다.</p>
 */
public final class PurchaseIndex {
    private static final long HOUR = 3_600_000L, DAY = 86_400_000L;
    /**
     * Total of all basket weights. One bps equals 100 weight units (see weightedThreshold), so
     * 10_000 bps is the full 1_000_000.
     */
    private static final int WEIGHTS = 1_000_000;
    /**
     * Every BigDecimal ratio below is divided with this context, so non-terminating quotients are
     * rounded instead of throwing.
     */
    private static final MathContext MC = MathContext.DECIMAL128;
    /**
     * Kv keys that carry state between run calls. Every basket restart in startBasket rewrites
     * most of them.
     */
    private static final String MODE = "purchase.mode", VERSION = "purchase.version", LAST_DAY = "purchase.last_day";
    private static final String STREAK = "purchase.streak", DIRECTION = "purchase.direction";
    private static final String LAST_CHANGE = "purchase.last_change", SHADOW_RATE = "purchase.shadow_rate";
    private static final String HOLDINGS_HOUR = "purchase.holdings_hour", LAST_RATE_REVIEW = "purchase.last_rate_review";
    private static final String DEFINITION = "purchase.definition";

    /** 검토 시각은 KST 기준이다. */
    public record Policy(int reviewDays, int reviewHourKst, int cooldownHours, int confirmations,
                         int inflationBps, int demandBps, int stepBps, int minRateBps, int maxRateBps,
                         int minSamples, int coverageBps, int purchaseCoverageBps, int sameDirectionBps,
                         int buyerShareBps, int minBuyers, int maxBuyers) {}

    /**
     * In Policy order: a 1-day review cycle at 00 KST, 48h cooldown, 2 confirmations, 100 bps
     * inflation and 1_000 bps demand thresholds, 25 bps step within 100..3_000 bps, 12 samples,
     * 6_000 bps coverage, 5_000 bps purchased coverage, 6_000 bps same direction, and a 1_000 bps
     * buyer share clamped to 2..10 buyers.
     */
    public static final Policy DEFAULT_POLICY = new Policy(1, 0, 48, 2, 100, 1_000, 25, 100,
            3_000, 12, 6_000, 5_000, 6_000, 1_000, 2, 10);
    /**
     * id=qty pairs in the format Basket.parse reads. With the 1_500 bps cap, the 16 items give 16
     * × 1_500 = 24_000 ≥ 10_000, which passes the constructor's cap check.
     */
    public static final String DEFAULT_ITEMS = "minecraft:coal=16,minecraft:iron_ingot=8,"
            + "minecraft:copper_ingot=16,minecraft:redstone=16,minecraft:cobblestone=64,"
            + "minecraft:stone=64,minecraft:glass=32,minecraft:sand=64,minecraft:oak_log=32,"
            + "minecraft:oak_planks=64,minecraft:wheat=32,minecraft:carrot=32,minecraft:potato=32,"
            + "minecraft:bread=16,minecraft:cooked_beef=16,minecraft:torch=32";
    public static final int DEFAULT_WEIGHT_CAP_BPS = 1_500;
    /**
     * Parsed at class initialisation, so if any default item fails Basket's checks, loading this
     * class throws. Its definition is the fallback when no definition is stored in Kv.
     */
    private static final Basket DEFAULT_BASKET = Basket.parse(DEFAULT_ITEMS, DEFAULT_WEIGHT_CAP_BPS);

    private PurchaseIndex() {}

    /** 품목은 시장이 지원하는 기준 가격 품목이어야 하며, 가중치 상한은 bps 단위다. */
    public record Basket(Map<String, Integer> items, int weightCapBps) {
        /**
         * The cap check requires weightCapBps × count ≥ 10_000 so that capped weights can still
         * add up to the full total. For example, 6 items at 1_500 bps give 9_000 and are rejected.
         * A zero or negative cap always fails this check.
         */
        public Basket(Map<String, Integer> items, int weightCapBps) {
            if (items.isEmpty() || items.size() > 48 || weightCapBps > 10_000
                    || (long) weightCapBps * items.size() < 10_000L) {
                throw new IllegalArgumentException("바구니 품목 수 또는 가중치 상한 오류");
            }
            for (var entry : items.entrySet()) {
                String id = entry.getKey();
                int qty = entry.getValue();
                // An id must look like namespace:path, be supported by Market, and map to itself
                // under OreBalance.priceId. The quantity must be 1..10_000.
                if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || !Market.supportsItem(id)
                        || !OreBalance.priceId(id).equals(id) || qty < 1 || qty > 10_000) {
                    throw new IllegalArgumentException("바구니 품목 또는 수량 오류");
                }
            }
            // Copying into a TreeMap sorts items by id, so the definition string and the weight
            // assignment order do not depend on input order.
            items = Collections.unmodifiableMap(new TreeMap<>(items));
            this.items = items;
            this.weightCapBps = weightCapBps;
        }

        public static Basket parse(String text, int weightCapBps) {
            Map<String, Integer> quantities = new LinkedHashMap<>();
            // The -1 limit keeps empty trailing rows, so a trailing or doubled comma yields a row
            // without '=' and is rejected.
            for (String row : text.split(",", -1)) {
                String[] pair = row.strip().split("=", -1);
                // putIfAbsent returns the earlier value for a repeated id, so duplicates throw. A
                // non-numeric quantity throws NumberFormatException from parseInt.
                if (pair.length != 2 || quantities.putIfAbsent(pair[0].strip(),
                        Integer.parseInt(pair[1].strip())) != null) {
                    throw new IllegalArgumentException("품목=수량 형식으로 입력하세요");
                }
            }
            return new Basket(quantities, weightCapBps);
        }

        private String definition() {
            // Gives e.g. "1500:{minecraft:bread=16, ...}". run and status compare this string with
            // the stored DEFINITION to detect a basket change.
            return weightCapBps + ":" + items;
        }
    }

    /** 모든 바구니 품목이 활성 감정가와 구매 호가를 가져야 한다. */
    public static boolean ready(Connection c, Basket basket) throws SQLException {
        // Returns false at the first item that is missing, not buyable, short of stock for its
        // basket quantity, lacking a published price, or without a live buy quote. startBasket is
        // only called after this passes.
        for (var entry : basket.items().entrySet()) {
            MarketItem item = Market.get(c, entry.getKey()).orElse(null);
            if (item == null || !item.buyEnabled() || item.stock() < entry.getValue()
                    || PublishedMarket.price(c, entry.getKey()) == null) return false;
            try {
                if (MarketService.quote(c, null, entry.getKey(), entry.getValue(), true, null,
                        0L, null) == null) return false;
            } catch (SQLException e) {
                // SQLException is rethrown as is so that only other checked failures get wrapped.
                throw e;
            } catch (Exception e) {
                throw new SQLException("구매 바구니 견적 실패", e);
            }
        }
        return true;
    }

    /** 플레이어의 활동을 하루에 한 번만 기록한다. */
    public static void activity(Connection c, UUID player, long now) throws SQLException {
        // INSERT OR IGNORE makes repeat calls for an existing (day, player) key no-ops.
        // participants counts these rows per KST day.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT OR IGNORE INTO purchase_activity(day, player) VALUES (?, ?)")) {
            ps.setLong(1, day(now));
            ps.setString(2, player.toString());
            ps.executeUpdate();
        }
    }

    /** 수동 기준금리 공표 시 자동 검토의 연속 확인을 초기화하고, 변경이 있었으면 쿨다운을 새로 시작한다. */
    public static void manualPublished(Connection c, long now, boolean changed) throws SQLException {
        // Does nothing while the published market is inactive, because shadow-mode streaks do not
        // compete with manual rates. The new LAST_CHANGE is what review's cooldown check measures
        // against.
        if (!PublishedMarket.active(c)) return;
        Kv.setLong(c, STREAK, 0L);
        Kv.setString(c, DIRECTION, "HOLD");
        if (changed) Kv.setLong(c, LAST_CHANGE, now);
    }

    public record Status(boolean active, boolean ready, int indexBps, int coverageBps, long lastDay,
                        long nextReviewAt, String reason, int staleItems, boolean basketPending) {}

    /**
     * Reads the latest review row and the count of items still missing a daily cost for the stored
     * version. It also works out when the next review will run, without changing anything.
     */
    public static Status status(Connection c, long now, Policy policy, Basket basket) throws SQLException {
        boolean active = PublishedMarket.active(c);
        // Long.MIN_VALUE is the marker for "no day finished yet". startBasket and run replace it
        // with real KST day numbers.
        long version = Kv.getLong(c, VERSION, 0L), last = Kv.getLong(c, LAST_DAY, Long.MIN_VALUE);
        // Defaults shown before any review exists: index -1 means no value, and every requested
        // item counts as stale.
        int index = -1, coverage = 0, stale = basket.items().size();
        // Pending means no basket version exists yet, or the requested basket differs from the one
        // in use. That is the case in which run tries to start a new version.
        boolean pending = version == 0L || !basket.definition()
                .equals(Kv.getString(c, DEFINITION, DEFAULT_BASKET.definition()));
        String reason = "waiting";
        if (version > 0L && last != Long.MIN_VALUE) {
            try (PreparedStatement ps = c.prepareStatement("""
                    SELECT display_index_bps, coverage_bps, reason FROM purchase_reviews
                    WHERE version=? AND day=?""")) {
                ps.setLong(1, version);
                ps.setLong(2, last);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        index = rs.getInt(1);
                        // display_index_bps may be NULL, which getInt would return as 0. It is
                        // mapped to -1 so it stays distinguishable.
                        if (rs.wasNull()) index = -1;
                        coverage = rs.getInt(2);
                        reason = rs.getString(3);
                    }
                }
            }
            // The item count comes from the stored version, not from the basket argument. Stale is
            // that count minus items with a non-null daily cost for the last finished day.
            try (PreparedStatement ps = c.prepareStatement("""
                    SELECT (SELECT COUNT(*) FROM purchase_basket_items WHERE version=?)
                     - (SELECT COUNT(*) FROM purchase_daily WHERE version=? AND day=? AND cost IS NOT NULL)
                    """)) {
                ps.setLong(1, version);
                ps.setLong(2, version);
                ps.setLong(3, last);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) stale = rs.getInt(1);
                }
            }
        }
        long reviewDay = Kv.getLong(c, LAST_RATE_REVIEW, Long.MIN_VALUE);
        // A review of day d runs at reviewAt(d + 1), so the next rate-due day reviewDay +
        // reviewDays is reviewed at reviewAt(reviewDay + reviewDays + 1). Without a rate review,
        // the next finish of day last + 1 happens at reviewAt(last + 2). Before any day is
        // finished, the next review-hour boundary after now is used.
        long next = reviewDay != Long.MIN_VALUE ? reviewAt(reviewDay + policy.reviewDays() + 1L, policy)
                : last != Long.MIN_VALUE ? reviewAt(last + 2L, policy) : nextObservationAt(now, policy);
        return new Status(active, version > 0L, index, coverage, last == Long.MIN_VALUE ? -1L : last,
                next, reason, stale, pending);
    }

    public static void run(Connection c, long now, long worldDay, PriceIndex.Policy indexPolicy,
                           BankRates.Policy bankPolicy, Policy policy, Basket wanted) throws Exception {
        // All steps share one transaction, so a throw, such as enabling active mode without
        // quotes, leaves none of this call's writes behind.
        Tx.run(c, () -> {
            boolean active = PublishedMarket.active(c);
            String mode = active ? "active" : "shadow";
            long version = Kv.getLong(c, VERSION, 0L), hour = Math.floorDiv(now, HOUR);
            // A missing version also counts as a switch, so the very first call tries to create a
            // basket.
            boolean switchingMode = !mode.equals(Kv.getString(c, MODE, "")) || version == 0L;
            boolean basketChanged = !wanted.definition().equals(Kv.getString(c, DEFINITION,
                    DEFAULT_BASKET.definition()));
            Map<String, Integer> items = wanted.items();
            if (switchingMode || basketChanged) {
                // A new version is started only when every item can be quoted. Otherwise a mode
                // switch stops here: active mode throws, and shadow mode returns without sampling.
                // A pure basket change keeps sampling the stored version's items.
                if (ready(c, wanted)) version = startBasket(c, mode, now, bankPolicy, wanted);
                else if (switchingMode) {
                    if (active) throw new SQLException("구매 바구니 기준 견적 없이 정책을 활성화할 수 없습니다");
                    return null;
                } else items = savedItems(c, version);
            }
            // Holdings are refreshed at most once per UTC-hour index while active, however often
            // run is called.
            if (active && Kv.getLong(c, HOLDINGS_HOUR, Long.MIN_VALUE) != hour) {
                PriceIndex.updateHoldings(c, indexPolicy, now);
                Kv.setLong(c, HOLDINGS_HOUR, hour);
            }
            // Runs on every call. Repeated calls in one hour hit the same (version, hour, item)
            // values, and INSERT OR IGNORE then leaves an existing row in place.
            sample(c, version, hour, active, items);
            // This is the latest KST day whose following review hour has passed. With
            // reviewHourKst 6, a call at 03:00 KST on day 100 shifts back into day 99, so
            // completeDay is 98.
            long completeDay = day(now - policy.reviewHourKst() * HOUR) - 1L;
            // Defaulting to completeDay makes a first call without a stored marker finish nothing.
            long previous = Kv.getLong(c, LAST_DAY, completeDay);
            // Only completeDay is finished. If several days passed since previous, the days in
            // between get no daily rows and no review, and LAST_DAY jumps forward.
            if (completeDay > previous) {
                long lastReview = Kv.getLong(c, LAST_RATE_REVIEW, Long.MIN_VALUE);
                // The first review after a basket start is always rate-due. After that, a review
                // is rate-due once reviewDays have elapsed since the last rate review.
                boolean rateDue = lastReview == Long.MIN_VALUE
                        || completeDay - lastReview >= policy.reviewDays();
                // A gap longer than reviewDays means a scheduled review was skipped, so the
                // confirmation streak restarts. With reviewDays 1, a last review of day 10 and
                // completeDay 12 give a gap of 2 and reset the streak.
                if (rateDue && lastReview != Long.MIN_VALUE && completeDay - lastReview != policy.reviewDays()) {
                    Kv.setLong(c, STREAK, 0L);
                    Kv.setString(c, DIRECTION, "HOLD");
                }
                // finishDay must come first: review reads the purchase_daily rows it writes for
                // completeDay and the day before.
                finishDay(c, version, completeDay, policy.minSamples(), items.keySet());
                review(c, version, completeDay, now, worldDay, active, indexPolicy, bankPolicy,
                        policy, rateDue);
                Kv.setLong(c, LAST_DAY, completeDay);
                if (rateDue) Kv.setLong(c, LAST_RATE_REVIEW, completeDay);
            }
            return null;
        });
    }

    private static long startBasket(Connection c, String mode, long now, BankRates.Policy bankPolicy,
                                    Basket basket) throws Exception {
        // Versions only grow, so every basket's quotes, daily rows and reviews stay separate in
        // the tables.
        long version = Kv.getLong(c, VERSION, 0L) + 1L;
        // The legacy index at the moment of creation is stored with the basket. review scales it
        // by the display index to bridge into PriceIndex.
        int legacy = PriceIndex.current(c);
        Map<String, Long> costs = new LinkedHashMap<>();
        for (var e : basket.items().entrySet()) {
            // In active mode this is a live trade quote. In shadow mode it is the published buy
            // price × qty. A missing or non-positive cost aborts the whole start, which also keeps
            // weights' sum positive.
            Long cost = quote(c, e.getKey(), e.getValue(), "active".equals(mode));
            if (cost == null || cost <= 0L) {
                throw new SQLException("구매 바구니 기준 견적 없음: " + e.getKey());
            }
            costs.put(e.getKey(), cost);
        }
        Map<String, Integer> weights = weights(costs, basket.weightCapBps());
        try (PreparedStatement basketInsert = c.prepareStatement("""
                INSERT INTO purchase_baskets(version, mode, created_at, legacy_index)
                VALUES (?, ?, ?, ?)""");
             PreparedStatement itemInsert = c.prepareStatement("""
                     INSERT INTO purchase_basket_items(version, item_id, qty, baseline, weight)
                     VALUES (?, ?, ?, ?, ?)""")) {
            basketInsert.setLong(1, version);
            basketInsert.setString(2, mode);
            basketInsert.setLong(3, now);
            basketInsert.setInt(4, legacy);
            basketInsert.executeUpdate();
            for (var e : basket.items().entrySet()) {
                itemInsert.setLong(1, version);
                itemInsert.setString(2, e.getKey());
                itemInsert.setInt(3, e.getValue());
                itemInsert.setLong(4, costs.get(e.getKey()));
                itemInsert.setInt(5, weights.get(e.getKey()));
                itemInsert.addBatch();
            }
            itemInsert.executeBatch();
        }
        Kv.setLong(c, VERSION, version);
        Kv.setString(c, MODE, mode);
        Kv.setString(c, DEFINITION, basket.definition());
        // Yesterday is marked finished, so the first day to be finished and reviewed is the day
        // the basket started.
        Kv.setLong(c, LAST_DAY, day(now) - 1L);
        // Resetting the last review marker makes the first finished day rate-due.
        Kv.setLong(c, LAST_RATE_REVIEW, Long.MIN_VALUE);
        Kv.setLong(c, STREAK, 0L);
        Kv.setString(c, DIRECTION, "HOLD");
        // The cooldown continues from the time the current reference rate took effect, not from
        // the basket start.
        Kv.setLong(c, LAST_CHANGE, lastRateChange(c));
        // The shadow rate starts from the current reference rate, so shadow decisions step from
        // the real rate.
        Kv.setLong(c, SHADOW_RATE, BankRates.current(c, bankPolicy).referenceBps());
        if ("active".equals(mode)) PriceIndex.beginObserved(c);
        return version;
    }

    /** 기준 비용 비중으로 가중치를 나누되, 상한을 넘는 품목은 상한에 고정하고 나머지를 다시 나눈다. */
    static Map<String, Integer> weights(Map<String, Long> costs, int capBps) {
        // Items whose proportional share would exceed the cap are pinned at the cap and removed,
        // and the loop repeats on the rest with the reduced total. Example with cap 5_000 bps
        // (500_000): costs A=8, B=1, C=1 give A 8_000_000 > 10 × 500_000, so A is capped. B and C
        // then share 500_000 as 250_000 each.
        int cap = weightedThreshold(capBps);
        Map<String, Integer> out = new LinkedHashMap<>();
        List<String> remaining = new ArrayList<>(costs.keySet());
        int available = WEIGHTS;
        while (!remaining.isEmpty()) {
            BigDecimal sum = remaining.stream().map(k -> BigDecimal.valueOf(costs.get(k)))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // A zero or negative total cost cannot be split proportionally, so it is rejected.
            if (sum.signum() <= 0) throw new IllegalArgumentException("바구니 기준 비용 오류");
            List<String> capped = new ArrayList<>();
            for (String k : remaining) {
                if (BigDecimal.valueOf(costs.get(k)).multiply(BigDecimal.valueOf(available))
                        .compareTo(sum.multiply(BigDecimal.valueOf(cap))) > 0) {
                    capped.add(k);
                }
            }
            if (!capped.isEmpty()) {
                for (String k : capped) {
                    out.put(k, cap);
                    available -= cap;
                }
                remaining.removeAll(capped);
                continue;
            }
            int assigned = 0;
            for (String k : remaining) {
                int value = BigDecimal.valueOf(costs.get(k)).multiply(BigDecimal.valueOf(available))
                        .divideToIntegralValue(sum).intValueExact();
                out.put(k, value);
                assigned += value;
            }
            // The floored remainder is handed out one unit at a time, in key order, to items still
            // below the cap.
            int left = available - assigned;
            for (String k : remaining) {
                if (left == 0) break;
                if (out.get(k) < cap) {
                    out.put(k, out.get(k) + 1);
                    left--;
                }
            }
            // Throws only if no item below the cap is left to absorb the remainder.
            if (left != 0) throw new IllegalStateException("바구니 가중치 재분배 실패");
            return out;
        }
        // Reached when the last pass capped every remaining item.
        return out;
    }

    /**
     * Ordered by item_id to match Basket's TreeMap order. run uses this when a requested basket
     * cannot be quoted yet and the stored version keeps being sampled.
     */
    private static Map<String, Integer> savedItems(Connection c, long version) throws SQLException {
        Map<String, Integer> items = new LinkedHashMap<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT item_id, qty FROM purchase_basket_items WHERE version=? ORDER BY item_id")) {
            ps.setLong(1, version);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) items.put(rs.getString(1), rs.getInt(2));
            }
        }
        return items;
    }

    private static Long quote(Connection c, String itemId, int qty, boolean active) throws Exception {
        MarketItem item = Market.get(c, itemId).orElse(null);
        // An unavailable item returns null and is recorded as a missing quote rather than failing
        // the call.
        if (item == null || !item.buyEnabled() || item.stock() < qty) return null;
        if (active) {
            MarketService.Quote q = MarketService.quote(c, null, itemId, qty, true, null, 0L, null);
            return q == null ? null : q.total();
        }
        PublishedMarket.Price price = PublishedMarket.price(c, itemId);
        if (price == null) return null;
        try {
            // longValueExact throws if the price has a fraction or is too large, and multiplyExact
            // throws on overflow. Both cases become null, meaning no quote.
            return Math.multiplyExact(price.buy().longValueExact(), qty);
        } catch (ArithmeticException ignored) {
            return null;
        }
    }

    /**
     * Writes one row per item for this hour. A missing quote is stored as a NULL cost, and
     * price_version is 0 when no published price exists.
     */
    private static void sample(Connection c, long version, long hour, boolean active,
                               Map<String, Integer> items) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("""
                INSERT OR IGNORE INTO purchase_quotes(version, hour, item_id, model_version, price_version, cost)
                VALUES (?, ?, ?, ?, ?, ?)""")) {
            for (var e : items.entrySet()) {
                PublishedMarket.Price p = PublishedMarket.price(c, e.getKey());
                Long cost = quote(c, e.getKey(), e.getValue(), active);
                ps.setLong(1, version);
                ps.setLong(2, hour);
                ps.setString(3, e.getKey());
                ps.setLong(4, PublishedMarket.modelVersion(c, e.getKey()));
                ps.setLong(5, p == null ? 0L : p.version());
                if (cost == null) ps.setNull(6, Types.BIGINT);
                else ps.setLong(6, cost);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /** 하루(KST) 동안의 시간별 견적 중앙값을 품목별 일간 비용으로 기록한다. 모델이 하나가 아니면 비용은 비운다. */
    private static void finishDay(Connection c, long version, long day, int minSamples,
                                  Set<String> items) throws SQLException {
        // Hour indexes count UTC hours since the epoch, and KST is UTC+9, so KST day d starts at
        // hour d × 24 − 9. The window is the KST calendar day regardless of reviewHourKst.
        long from = day * 24L - 9L;
        try (PreparedStatement get = c.prepareStatement("""
                SELECT model_version, cost FROM purchase_quotes
                WHERE version=? AND item_id=? AND hour>=? AND hour<? AND cost IS NOT NULL
                ORDER BY cost""");
             PreparedStatement put = c.prepareStatement("""
                     INSERT OR IGNORE INTO purchase_daily(version, day, item_id, model_version, samples, cost)
                     VALUES (?, ?, ?, ?, ?, ?)""")) {
            for (String id : items) {
                get.setLong(1, version);
                get.setString(2, id);
                get.setLong(3, from);
                get.setLong(4, from + 24L);
                List<Long> values = new ArrayList<>();
                Set<Long> models = new HashSet<>();
                try (ResultSet rs = get.executeQuery()) {
                    while (rs.next()) {
                        models.add(rs.getLong(1));
                        values.add(rs.getLong(2));
                    }
                }
                put.setLong(1, version);
                put.setLong(2, day);
                put.setString(3, id);
                // The model version is kept only when every sample came from one model. Otherwise
                // 0 is stored, and review then excludes the item.
                put.setLong(4, models.size() == 1 ? models.iterator().next() : 0L);
                put.setInt(5, values.size());
                // A cost is stored only with at least minSamples hours, exactly one model, and a
                // nonzero model.
                if (values.size() >= minSamples && models.size() == 1 && !models.contains(0L)) {
                    int n = values.size();
                    // Values are sorted by the query. For [10, 20, 30, 40], n = 4 gives (30 + 20)
                    // / 2 = 25. For [10, 20, 30] the middle value 20 is used. Dividing by 2 always
                    // terminates, so no MathContext is needed.
                    BigDecimal median = BigDecimal.valueOf(values.get(n / 2));
                    if (n % 2 == 0) {
                        median = median.add(BigDecimal.valueOf(values.get(n / 2 - 1)))
                                .divide(BigDecimal.valueOf(2));
                    }
                    // Stored as plain text, e.g. "25.5", so a half-unit median is kept without
                    // exponent notation.
                    put.setString(6, median.toPlainString());
                } else put.setNull(6, Types.VARCHAR);
                put.addBatch();
            }
            put.executeBatch();
        }
    }

    /**
     * before and after are the median costs of the previous day and of the reviewed day. display
     * is the latest known cost up to that day, falling back to the baseline.
     */
    private record Item(String id, int qty, long baseline, int weight, BigDecimal before,
                        BigDecimal after, long oldModel, long model, BigDecimal display) {}
    /**
     * complete is true when all 24 hour buckets exist and every one is valid and completed. amount
     * is the purchased quantity, capped per bucket. buyers holds the distinct players.
     */
    private record Flow(boolean complete, long amount, Set<String> buyers) {}

    /**
     * The LEFT JOINs keep items without daily rows. Their costs come back null and their model
     * versions read as 0 through getLong, which review treats as not comparable.
     */
    private static List<Item> items(Connection c, long version, long day) throws SQLException {
        List<Item> items = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT b.item_id, b.qty, b.baseline, b.weight, p.cost, n.cost, p.model_version, n.model_version,
                       COALESCE((SELECT cost FROM purchase_daily x WHERE x.version=b.version AND x.item_id=b.item_id
                                 AND x.day<=? AND x.cost IS NOT NULL ORDER BY x.day DESC LIMIT 1), b.baseline)
                FROM purchase_basket_items b
                LEFT JOIN purchase_daily p ON p.version=b.version AND p.item_id=b.item_id AND p.day=?
                LEFT JOIN purchase_daily n ON n.version=b.version AND n.item_id=b.item_id AND n.day=?
                WHERE b.version=? ORDER BY b.item_id""")) {
            ps.setLong(1, day);
            ps.setLong(2, day - 1L);
            ps.setLong(3, day);
            ps.setLong(4, version);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    items.add(new Item(rs.getString(1), rs.getInt(2), rs.getLong(3), rs.getInt(4),
                            rs.getBigDecimal(5), rs.getBigDecimal(6), rs.getLong(7),
                            rs.getLong(8), rs.getBigDecimal(9)));
                }
            }
        }
        return items;
    }

    /**
     * Returns the number of distinct (day, player) rows that activity wrote for that KST day.
     */
    private static int participants(Connection c, long day) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(*) FROM purchase_activity WHERE day=?")) {
            ps.setLong(1, day);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Each bucket row repeats once per flow row, or appears once with a null player. hours
     * therefore counts distinct buckets, and validity is checked on every row.
     */
    private static Flow flow(Connection c, Item item, long day, long model) throws SQLException {
        long from = day * 24L - 9L;
        Set<Long> hours = new HashSet<>();
        Set<String> buyers = new HashSet<>();
        long amount = 0L;
        boolean valid = true;
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT b.hour, b.cap, b.valid, b.completed, f.player, f.buy_qty
                FROM market_published_bucket b LEFT JOIN market_published_flow f
                ON f.item_id=b.item_id AND f.model_version=b.model_version AND f.hour=b.hour
                WHERE b.item_id=? AND b.model_version=? AND b.hour>=? AND b.hour<?""")) {
            ps.setString(1, item.id());
            ps.setLong(2, model);
            ps.setLong(3, from);
            ps.setLong(4, from + 24L);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    hours.add(rs.getLong(1));
                    valid &= rs.getInt(3) == 1 && rs.getInt(4) == 1;
                    String player = rs.getString(5);
                    long qty = rs.getLong(6);
                    if (player != null && qty > 0L) {
                        buyers.add(player);
                        // Each purchase counts at most the bucket's cap. addExact throws rather
                        // than wrapping on overflow.
                        amount = Math.addExact(amount, Math.min(rs.getLong(2), qty));
                    }
                }
            }
        }
        return new Flow(valid && hours.size() == 24, amount, buyers);
    }

    static void review(Connection c, long version, long day, long now, long worldDay,
                       boolean active, PriceIndex.Policy indexPolicy, BankRates.Policy bankPolicy,
                       Policy policy, boolean rateDue) throws Exception {
        // display sums weight × latest cost / baseline. When every item sits at its baseline,
        // display equals WEIGHTS and displayBps is 10_000. Doubling the cost of an item with
        // weight 500_000 gives 1_500_000, which is 15_000 bps.
        List<Item> items = items(c, version, day);
        BigDecimal display = BigDecimal.ZERO, before = BigDecimal.ZERO, after = BigDecimal.ZERO;
        BigDecimal demandBefore = BigDecimal.ZERO, demandAfter = BigDecimal.ZERO;
        Set<String> buyersBefore = new HashSet<>(), buyersAfter = new HashSet<>();
        int coverage = 0, up = 0, down = 0, purchased = 0;
        boolean complete = true;
        for (Item i : items) {
            BigDecimal weight = BigDecimal.valueOf(i.weight());
            display = display.add(weight.multiply(i.display()).divide(
                    BigDecimal.valueOf(i.baseline()), MC));
            // 전날과 당일 모두 같은 모델의 일간 비용이 있는 품목만 비교에 포함한다.
            if (i.before() == null || i.after() == null || i.oldModel() != i.model() || i.model() == 0L) {
                continue;
            }
            // coverage, before, after, up and down are weight-unit sums over matched items only.
            // The full-basket display figure is unaffected by this filter.
            coverage += i.weight();
            before = before.add(weight.multiply(i.before()).divide(BigDecimal.valueOf(i.baseline()), MC));
            after = after.add(weight.multiply(i.after()).divide(BigDecimal.valueOf(i.baseline()), MC));
            if (i.after().compareTo(i.before()) > 0) up += i.weight();
            if (i.after().compareTo(i.before()) < 0) down += i.weight();
            Flow old = flow(c, i, day - 1L, i.model());
            Flow current = flow(c, i, day, i.model());
            complete &= old.complete() && current.complete();
            buyersBefore.addAll(old.buyers());
            buyersAfter.addAll(current.buyers());
            if (old.amount() > 0L && current.amount() > 0L) purchased += i.weight();
            // Demand is measured in basket units: bought amount divided by the basket quantity,
            // times the item weight.
            demandBefore = demandBefore.add(weight.multiply(BigDecimal.valueOf(old.amount()))
                    .divide(BigDecimal.valueOf(i.qty()), MC));
            demandAfter = demandAfter.add(weight.multiply(BigDecimal.valueOf(current.amount()))
                    .divide(BigDecimal.valueOf(i.qty()), MC));
        }
        int participantsBefore = participants(c, day - 1L), participantsAfter = participants(c, day);
        // The result is the matched-weight cost change. before 600_000 and after 612_000 give
        // 0.02, which is 200 bps.
        BigDecimal inflation = before.signum() > 0 ? after.divide(before, MC).subtract(BigDecimal.ONE) : null;
        // The result is the change in demand per participant. 1_000 over 10 participants versus
        // 1_320 over 12 is 110 / 100 − 1 = 0.10, which just meets the default 1_000 bps demand
        // threshold.
        BigDecimal consumption = participantsBefore > 0 && participantsAfter > 0 && demandBefore.signum() > 0
                ? demandAfter.divide(BigDecimal.valueOf(participantsAfter), MC)
                        .divide(demandBefore.divide(BigDecimal.valueOf(participantsBefore), MC), MC)
                        .subtract(BigDecimal.ONE)
                : null;
        String candidate = "HOLD", reason;
        // The checks run in order and the first failing one names the reason. Only a broad move in
        // both measures yields UP or DOWN. For UP with coverage 800_000 and sameDirectionBps
        // 6_000, rising items need at least 480_000 weight units.
        if (!rateDue) reason = "not_scheduled";
        else if (coverage < weightedThreshold(policy.coverageBps())) reason = "coverage";
        else if (!complete) reason = "missing_buckets";
        else if (participantsBefore == 0 || participantsAfter == 0 || buyersBefore.size() < minBuyers(participantsBefore, policy)
                || buyersAfter.size() < minBuyers(participantsAfter, policy)) reason = "buyers";
        else if (purchased < weightedThreshold(policy.purchaseCoverageBps())) reason = "purchased_coverage";
        else if (inflation == null || consumption == null) reason = "missing_consumption";
        else if (inflation.signum() > 0 && consumption.signum() > 0
                && inflation.compareTo(fraction(policy.inflationBps())) >= 0
                && consumption.compareTo(fraction(policy.demandBps())) >= 0
                && up * 10_000L >= (long) coverage * policy.sameDirectionBps()) {
            candidate = "UP";
            reason = "broad_increase";
        } else if (inflation.signum() < 0 && consumption.signum() < 0
                && inflation.abs().compareTo(fraction(policy.inflationBps())) >= 0
                && consumption.abs().compareTo(fraction(policy.demandBps())) >= 0
                && down * 10_000L >= (long) coverage * policy.sameDirectionBps()) {
            candidate = "DOWN";
            reason = "broad_decrease";
        } else reason = "mixed";
        // The raw candidate is kept for the review row, because a rate change below resets
        // candidate to HOLD before it is stored.
        String decision = candidate;
        int previousStreak = (int) Kv.getLong(c, STREAK, 0L);
        // On a non-due day the streak is left unchanged. HOLD clears it. Repeating the stored
        // direction adds one, capped at confirmations, and a new direction starts at 1. With 2
        // confirmations, UP on two consecutive due days reaches 2 and triggers a step.
        int streak = !rateDue ? previousStreak : "HOLD".equals(candidate) ? 0
                : candidate.equals(Kv.getString(c, DIRECTION, "HOLD"))
                ? Math.min(policy.confirmations(), previousStreak + 1) : 1;
        // In shadow mode the stored shadow rate is the base, so shadow steps accumulate
        // independently of the real rate.
        int oldRate = active ? BankRates.current(c, bankPolicy).referenceBps()
                : (int) Kv.getLong(c, SHADOW_RATE, BankRates.current(c, bankPolicy).referenceBps());
        int nextRate = oldRate;
        if (rateDue && streak >= policy.confirmations()) {
            // Inside the cooldown the streak and direction are still saved at their confirmed
            // values. The next due day with the same candidate can then step once the cooldown
            // ends.
            if (now - Kv.getLong(c, LAST_CHANGE, 0L) < policy.cooldownHours() * HOUR) {
                reason = "cooldown";
            } else {
                // A rate already outside min..max is left unchanged. Otherwise it moves one step
                // and is clamped. 2_990 + 25 becomes 3_000. A rate already at 3_000 stays there
                // and is reported as rate_bound.
                nextRate = oldRate < policy.minRateBps() || oldRate > policy.maxRateBps() ? oldRate
                        : Math.max(policy.minRateBps(), Math.min(policy.maxRateBps(),
                                oldRate + ("UP".equals(candidate) ? policy.stepBps() : -policy.stepBps())));
                if (nextRate == oldRate) reason = "rate_bound";
                else {
                    if (active) {
                        BankRates.publishObserved(c, nextRate, bankPolicy, worldDay, now);
                        AuditLog.record(c, now, null, "은행", "bank.rate_review", null,
                                "reference_before=" + oldRate + " reference_after=" + nextRate
                                + " reason=" + reason + " day=" + day
                                + " coverage_bps=" + coverage / 100);
                    } else Kv.setLong(c, SHADOW_RATE, nextRate);
                    // Sets LAST_CHANGE, which starts the next cooldown. Clearing the streak and
                    // direction means a further step needs fresh confirmations.
                    Kv.setLong(c, LAST_CHANGE, now);
                    streak = 0;
                    candidate = "HOLD";
                }
            }
        }
        // Streak and direction are persisted only on due days, so non-due reviews cannot advance
        // confirmations.
        if (rateDue) {
            Kv.setLong(c, STREAK, streak);
            Kv.setString(c, DIRECTION, candidate);
        }
        // The result is the display index in bps, e.g. 1_050_000 / 1_000_000 × 10_000 = 10_500.
        int displayBps = display.multiply(BigDecimal.valueOf(10_000L)).divide(
                BigDecimal.valueOf(WEIGHTS), 0, RoundingMode.HALF_UP).intValueExact();
        // PriceIndex follows the basket only in active mode with enough matched coverage. The
        // legacy index 12_000 at 10_500 bps bridges to 12_600, clamped to the index policy's
        // range.
        if (active && coverage >= weightedThreshold(policy.coverageBps())) {
            long legacy;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT legacy_index FROM purchase_baskets WHERE version=?")) {
                ps.setLong(1, version);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw new SQLException("바구니 없음");
                    legacy = rs.getLong(1);
                }
            }
            long bridge = BigDecimal.valueOf(legacy).multiply(BigDecimal.valueOf(displayBps))
                    .divide(BigDecimal.valueOf(10_000L), 0, RoundingMode.HALF_UP).longValueExact();
            PriceIndex.set(c, (int) Math.max(indexPolicy.minBps(), Math.min(indexPolicy.maxBps(), bridge)));
        }
        try (PreparedStatement ps = c.prepareStatement("""
                INSERT INTO purchase_reviews(version, day, reviewed_at, display_index_bps, coverage_bps,
                matched_before_bps, matched_after_bps, inflation_bps, consumption_bps, participants_before,
                participants_after, buyers_before, buyers_after, purchased_weight_bps, up_weight_bps,
                down_weight_bps, candidate, streak, rate_before, rate_after, reason)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""")) {
            ps.setLong(1, version);
            ps.setLong(2, day);
            ps.setLong(3, now);
            ps.setInt(4, displayBps);
            // Dividing by 100 converts weight units to bps, e.g. 600_000 to 6_000.
            ps.setInt(5, coverage / 100);
            // before / coverage is the average cost ratio over matched items, e.g. 612_000 /
            // 600_000 = 1.02, stored as 10_200 bps. With no coverage, NULL is stored.
            setBps(ps, 6, coverage == 0 ? null : before.divide(BigDecimal.valueOf(coverage), MC));
            setBps(ps, 7, coverage == 0 ? null : after.divide(BigDecimal.valueOf(coverage), MC));
            setBps(ps, 8, inflation);
            setBps(ps, 9, consumption);
            ps.setInt(10, participantsBefore);
            ps.setInt(11, participantsAfter);
            ps.setInt(12, buyersBefore.size());
            ps.setInt(13, buyersAfter.size());
            ps.setInt(14, purchased / 100);
            ps.setInt(15, up / 100);
            ps.setInt(16, down / 100);
            ps.setString(17, decision);
            ps.setInt(18, streak);
            ps.setInt(19, oldRate);
            ps.setInt(20, nextRate);
            ps.setString(21, reason);
            ps.executeUpdate();
        }
    }

    private static void setBps(PreparedStatement ps, int position, BigDecimal value)
            throws SQLException {
        // A fraction becomes bps rounded half up, e.g. 0.02345 becomes 235. intValueExact throws
        // if the result exceeds int range.
        if (value == null) ps.setNull(position, Types.INTEGER);
        else ps.setInt(position, value.multiply(BigDecimal.valueOf(10_000L))
                .setScale(0, RoundingMode.HALF_UP).intValueExact());
    }

    private static int minBuyers(int participants, Policy policy) {
        // The required buyer count is participants × share, rounded up, then clamped to min..max.
        // With 1_000 bps, 35 participants need ceil(3.5) = 4 buyers. 5 participants give 1, which
        // the default minimum raises to 2.
        int share = (int) (((long) participants * policy.buyerShareBps() + 9_999L) / 10_000L);
        return Math.min(policy.maxBuyers(), Math.max(policy.minBuyers(), share));
    }

    /**
     * Scale 4 turns bps into a fraction, e.g. 100 becomes 0.0100.
     */
    private static BigDecimal fraction(int bps) { return BigDecimal.valueOf(bps, 4); }

    private static int weightedThreshold(int bps) {
        // Converts bps into weight units, e.g. 6_000 becomes 600_000, for comparison with coverage
        // and purchased sums.
        return bps * 100;
    }

    private static long reviewAt(long localDay, Policy policy) {
        // Returns the epoch milliseconds at reviewHourKst on KST day localDay. The −9 hours
        // convert KST back to UTC.
        return localDay * DAY + (policy.reviewHourKst() - 9) * HOUR;
    }

    private static long nextObservationAt(long now, Policy policy) {
        long today = reviewAt(day(now), policy);
        // Returns today's review time if it is still ahead, otherwise tomorrow's.
        return now < today ? today : today + DAY;
    }

    private static long lastRateChange(Connection c) throws SQLException {
        // Walks history newest first and stops at the first reference value that differs from the
        // newest one. The result is the time of the oldest row in the latest run of equal values,
        // i.e. when the current rate took effect. An empty history gives 0.
        long at = 0L;
        Integer latest = null;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT at, reference_bps FROM bank_rate_history ORDER BY id DESC");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                int value = rs.getInt(2);
                if (latest != null && value != latest) break;
                latest = value;
                at = rs.getLong(1);
            }
        }
        return at;
    }

    /**
     * Shifts by +9 hours to KST and floor-divides by a day. floorDiv keeps times before the epoch
     * on the correct day.
     */
    private static long day(long now) { return Math.floorDiv(now + 9 * HOUR, DAY); }
}
