/*
 * Stores and reads market items, price history and trade records through a JDBC connection,
 * opening and closing each statement within the call that uses it. Item reads all pass through
 * list. It drops unsupported ids and rebuilds each row through indexed, which applies the current
 * buy and sell price index and, when the published market is active, attaches the published
 * prices. Snapshots, history points and decay therefore see those adjusted prices. A
 * per-connection cache of the last recorded price lets snapshotChanged skip unchanged items.
 * Candle and volume-profile builders bucket history and trade rows by time or by unit price.
 */
package kr.zallenex.core.market;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import kr.zallenex.core.tax.TaxPeriod;

/**
 * 시장 품목(market_items), 가격 기록(market_history), 거래 기록(market_trades)을 다룬다.
 *
 * <p>모든 금액과 수량은 {@code long}이다.</p>
 */
public final class Market {
    /**
     * Only static methods are used; no instance is ever created.
     */
    private Market() {}
    /** 서버 자체 아이템만 다룬다. {@code create:} 네임스페이스는 거부한다. */
    public static boolean supportsItem(String itemId) { return itemId != null && !itemId.startsWith("create:"); }
    /**
     * The column order must match the indexes read in list: 1 item_id through 6 sell_enabled.
     */
    private static final String COLS =
            "item_id, base_price, stock, target_stock, buy_enabled, sell_enabled";

    // ---- 상품 등록 ----

    /**
     * 내장 기준가로 일괄 등록한다(이미 있으면 건너뜀).
     *
     * @return 새로 등록된 종수
     */
    public static int seed(Connection c, java.util.Map<String, Long> defaults, long targetStock,
            long now) throws SQLException {
        // Counts only rows actually inserted. INSERT OR IGNORE returns 0 for an existing item_id,
        // so existing rows keep their price and stock.
        int added = 0;
        for (var e : defaults.entrySet()) {
            // Unsupported ids are skipped silently and not counted.
            if (!supportsItem(e.getKey())) continue;
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT OR IGNORE INTO market_items(item_id, base_price, stock, target_stock, " +
                            "buy_enabled, sell_enabled) VALUES (?, ?, ?, ?, 1, 1)")) {
                ps.setString(1, e.getKey());
                ps.setLong(2, e.getValue());
                // A new item starts with its stock already at the target level.
                ps.setLong(3, targetStock);
                ps.setLong(4, targetStock);
                int inserted = ps.executeUpdate();
                added += inserted;
                // Only new rows are synced with the published market, using the caller's
                // timestamp.
                if (inserted != 0) PublishedMarket.syncItem(c, e.getKey(), now);
            }
        }
        return added;
    }

    // ---- 조회 ----

    public static Optional<MarketItem> get(Connection c, String itemId) throws SQLException {
        // Unsupported ids return empty without querying the database.
        if (!supportsItem(itemId)) return Optional.empty();
        // Goes through list, so the result carries indexed or published prices, not the raw stored
        // base.
        List<MarketItem> items = list(c, "WHERE item_id = ?", itemId);
        return items.isEmpty() ? Optional.empty() : Optional.of(items.get(0));
    }

    /** 등록된 전 품목, item_id 순. */
    public static List<MarketItem> all(Connection c) throws SQLException {
        // Rows with unsupported ids are dropped inside list, so they never appear here.
        return list(c, "ORDER BY item_id", null);
    }

    /** 지수 적용 전 저장된 기준가. 품목이 없으면 -1. */
    public static long rawBase(Connection c, String itemId) throws SQLException {
        // Reads the stored column directly, with no id filter and no index applied.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT base_price FROM market_items WHERE item_id = ?")) {
            ps.setString(1, itemId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : -1L; }
        }
    }

    /** 단가 구간 [low, high)의 매수·매도 수량. */
    public record VolumeBucket(long low, long high, long buyQty, long sellQty) {}

    /** {@code sinceWorldDay} 이후 거래를 단가별로 {@code buckets}칸에 나눠 합산한다. */
    public static List<VolumeBucket> volumeProfile(Connection c, String itemId, long sinceWorldDay,
            int buckets) throws SQLException {
        // {단가, 수량, 매수면 1}
        List<long[]> trades = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT side, qty, total FROM market_trades WHERE item_id = ? " +
                        "AND world_day >= ? AND qty > 0")) {
            ps.setString(1, itemId);
            ps.setLong(2, sinceWorldDay);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long qty = rs.getLong(2);
                    // The unit price is integer total/qty, so total 1050 for qty 4 gives 262. The
                    // SQL qty > 0 filter prevents division by zero. Any side other than BUY counts
                    // as a sale.
                    trades.add(new long[]{rs.getLong(3) / qty, qty, "BUY".equals(rs.getString(1)) ? 1L : 0L});
                }
            }
        }
        // No trades, or fewer than one bucket, gives an empty list, even though the query has
        // already run.
        if (trades.isEmpty() || buckets < 1) return List.of();
        long lo = trades.stream().mapToLong(t -> t[0]).min().orElse(0L);
        // Adding 1 keeps the highest unit price inside the half-open range.
        long hi = trades.stream().mapToLong(t -> t[0]).max().orElse(0L) + 1L;
        // Ceiling division with a floor of 1. Prices 100..139 with 4 buckets give width (40+3)/4 =
        // 10, producing buckets [100,110) to [130,140).
        long width = Math.max(1L, (hi - lo + buckets - 1L) / buckets);
        long[] buy = new long[buckets], sell = new long[buckets];
        for (long[] t : trades) {
            // Price 139 maps to (139-100)/10 = 3. The clamp keeps any index within the array.
            int i = (int) Math.min(buckets - 1, (t[0] - lo) / width);
            if (t[2] == 1L) buy[i] += t[1];
            else sell[i] += t[1];
        }
        List<VolumeBucket> out = new ArrayList<>();
        for (int i = 0; i < buckets; i++) {
            // Bounds come from lo and width, so the last high can exceed hi. For example, lo 0, hi
            // 10 and 4 buckets give width 3, and the last bucket is [9,12).
            out.add(new VolumeBucket(lo + i * width, lo + (i + 1) * width, buy[i], sell[i]));
        }
        return out;
    }

    // ---- 품목 설정 ----

    public static void setBase(Connection c, String itemId, long base) throws SQLException {
        // Writes only the column: no id check and no published sync, unlike upsert.
        exec(c, "UPDATE market_items SET base_price = ? WHERE item_id = ?", base, itemId);
    }

    /** 품목을 등록하거나, 이미 있으면 기준가만 바꾼다. */
    public static void upsert(Connection c, String itemId, long base, long target) throws SQLException {
        // Throws for unsupported ids, while seed skips them.
        if (!supportsItem(itemId)) {
            throw new IllegalArgumentException("Unsupported server market item: " + itemId);
        }
        // On conflict only base_price changes; stock, target and the enabled flags keep their
        // values. target fills both stock columns only on insert.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO market_items(item_id, base_price, stock, target_stock, buy_enabled, sell_enabled) " +
                        "VALUES (?, ?, ?, ?, 1, 1) ON CONFLICT(item_id) DO UPDATE SET base_price = excluded.base_price")) {
            ps.setString(1, itemId);
            ps.setLong(2, base);
            ps.setLong(3, target);
            ps.setLong(4, target);
            ps.executeUpdate();
        }
        // Uses the system clock, unlike seed, which takes the time from its caller.
        PublishedMarket.syncItem(c, itemId, System.currentTimeMillis());
    }

    /**
     * Flags are stored as 1 or 0 and read back in list as nonzero meaning true.
     */
    public static void setEnabled(Connection c, String itemId, boolean buy, boolean sell) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE market_items SET buy_enabled = ?, sell_enabled = ? WHERE item_id = ?")) {
            ps.setInt(1, buy ? 1 : 0);
            ps.setInt(2, sell ? 1 : 0);
            ps.setString(3, itemId);
            ps.executeUpdate();
        }
        PublishedMarket.syncItem(c, itemId, System.currentTimeMillis());
    }

    /** 목표 재고를 바꾸고 현재 재고도 그 값으로 맞춘다. */
    public static void setTargetStock(Connection c, String itemId, long target) throws SQLException {
        // Sets stock to the new target as well; no published sync follows.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE market_items SET target_stock = ?, stock = ? WHERE item_id = ?")) {
            ps.setLong(1, target);
            ps.setLong(2, target);
            ps.setString(3, itemId);
            ps.executeUpdate();
        }
    }

    /**
     * Each row copies its own target_stock into stock.
     */
    public static void resetStock(Connection c, String itemId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE market_items SET stock = target_stock WHERE item_id = ?")) {
            ps.setString(1, itemId);
            ps.executeUpdate();
        }
    }

    /**
     * Adds delta exactly as given, positive or negative.
     */
    static void adjustStock(Connection c, String itemId, long delta) throws SQLException {
        exec(c, "UPDATE market_items SET stock = stock + ? WHERE item_id = ?", delta, itemId);
    }

    /**
     * 각 품목의 재고를 목표 쪽으로 현재 편차의 {@code rate} 비율만큼(최소 1) 되돌린다.
     * 목표를 넘기지는 않는다.
     */
    public static void decay(Connection c, double rate) throws SQLException {
        // Uses the system clock as the recovery timestamp.
        decay(c, rate, System.currentTimeMillis());
    }

    public static void decay(Connection c, double rate, long now) throws SQLException {
        // Reads items through all, so only supported items decay. An active published market with
        // a missing price makes the whole call fail.
        for (MarketItem it : all(c)) {
            long diff = it.targetStock() - it.stock();
            if (diff == 0) continue;
            // Target 1000 and stock 400 give diff 600, and rate 0.1 gives step 60. Stock 998 gives
            // diff 2 and round(0.2) = 0, which the floor raises to 1.
            long step = Math.max(1L, Math.round(Math.abs(diff) * rate));
            // signum restores the direction. The min caps the step at the gap, so a rate of 1 or
            // more lands exactly on target.
            long delta = Long.signum(diff) * Math.min(step, Math.abs(diff));
            adjustStock(c, it.itemId(), delta);
            // Records the same signed delta that was applied to stock.
            PublishedMarket.recordRecovery(c, it.itemId(), delta, now);
        }
    }

    /**
     * 실제 1시간 기준 목표 회복률(%)을 회당 복합 비율 {@code 1 - (1 - R)^(1/72)}로 변환한다.
     * 100% 이상은 즉시 목표 안착, 0%는 자동 회복 없음이다.
     */
    public static double hourlyRecovery(int percentPerRealHour) {
        // Input is clamped to 0..100 before converting to a fraction.
        double p = Math.max(0, Math.min(100, percentPerRealHour)) / 100.0;
        // For 50%, the rate is 1 - 0.5^(1/72) ≈ 0.00958. Applying it 72 times leaves half the gap,
        // ignoring rounding. 0% yields 0.
        return p >= 1.0 ? 1.0 : 1.0 - Math.pow(1.0 - p, 1.0 / 72.0);
    }

    /** 연결별로 처음 쓸 때 한 번 채우는 품목별 최신 기록가. */
    private static final Map<Connection, Map<String, Long>> LAST_RECORDED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The outer map has weak keys, so an entry disappears once its Connection is no longer
     * referenced. The outer map is synchronized; each inner map is concurrent.
     */
    private static Map<String, Long> lastRecorded(Connection c) throws SQLException {
        Map<String, Long> last = LAST_RECORDED.get(c);
        if (last == null) {
            last = new ConcurrentHashMap<>();
            // Joins each item's maximum world_tick back to its rows. If several rows share that
            // tick, each is read and the last one put wins.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT h.item_id, h.price FROM market_history h\n" +
                            "JOIN (SELECT item_id, MAX(world_tick) AS t FROM market_history GROUP BY item_id) last\n" +
                            "  ON last.item_id = h.item_id AND last.t = h.world_tick\n");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) last.put(rs.getString(1), rs.getLong(2));
            }
            // After loading, this map changes only through snapshotChanged and recordPoint;
            // snapshot and pruneHistory leave it as is.
            LAST_RECORDED.put(c, last);
        }
        return last;
    }

    /**
     * 마지막 기록가와 달라진 품목만 기록한다. 기록이 없던 품목은 무조건 남긴다.
     *
     * @return 기록한 품목 수
     */
    public static int snapshotChanged(Connection c, long now, long worldTick)
            throws SQLException {
        // Compares against the cached prices, not against the database.
        Map<String, Long> last = lastRecorded(c);
        int n = 0;
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO market_history(item_id, at, price, world_tick) VALUES (?, ?, ?, ?)")) {
            for (MarketItem it : all(c)) {
                Long was = last.get(it.itemId());
                // was is unboxed for ==, so values are compared, not references. Items with no
                // cached price are always written.
                if (was != null && was == it.price()) continue;
                ps.setString(1, it.itemId());
                ps.setLong(2, now);
                ps.setLong(3, it.price());
                ps.setLong(4, worldTick);
                ps.addBatch();
                // The cache is updated as each row is batched, before executeBatch runs.
                last.put(it.itemId(), it.price());
                n++;
            }
            ps.executeBatch();
        }
        return n;
    }

    /** 한 품목의 현재가를 가격 기록에 추가한다. */
    public static void recordPoint(Connection c, String itemId, long now, long worldTick)
            throws SQLException {
        // Missing or unsupported items record nothing and leave the cache unchanged.
        Optional<MarketItem> it = get(c, itemId);
        if (it.isEmpty()) return;
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO market_history(item_id, at, price, world_tick) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, itemId);
            // Stores MarketItem.price, the reference price after indexing or publishing.
            ps.setLong(2, now); ps.setLong(3, it.get().price()); ps.setLong(4, worldTick);
            ps.executeUpdate();
        }
        // Writes even when the price is unchanged, then caches it so the next snapshotChanged
        // skips the item.
        lastRecorded(c).put(itemId, it.get().price());
    }

    /** {@code beforeMs} 이전의 가격 기록을 지운다. */
    public static int pruneHistory(Connection c, long beforeMs) throws SQLException {
        // Prunes by real milliseconds in at, not by world_tick, and returns the deleted count.
        try (PreparedStatement ps = c.prepareStatement(
                "DELETE FROM market_history WHERE at < ?")) {
            ps.setLong(1, beforeMs);
            return ps.executeUpdate();
        }
    }

    /** 전 품목의 현재가를 가격 기록에 남긴다. */
    public static void snapshot(Connection c, long now, long worldTick) throws SQLException {
        // Writes every item unconditionally and does not update the last-recorded cache.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO market_history(item_id, at, price, world_tick) VALUES (?, ?, ?, ?)")) {
            for (MarketItem it : all(c)) {
                ps.setString(1, it.itemId());
                ps.setLong(2, now);
                ps.setLong(3, it.price());
                ps.setLong(4, worldTick);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /** 월드 틱 구간의 가격 기록. */
    public static List<PricePoint> history(Connection c, String itemId, long sinceWorldTick,
            long untilWorldTick) throws SQLException {
        List<PricePoint> points = new ArrayList<>();
        // BETWEEN includes both ends. rowid keeps insertion order among rows with the same tick.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT world_tick, price FROM market_history WHERE item_id = ? " +
                        "AND world_tick BETWEEN ? AND ? ORDER BY world_tick, rowid")) {
            ps.setString(1, itemId);
            ps.setLong(2, sinceWorldTick);
            ps.setLong(3, untilWorldTick);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) points.add(new PricePoint(rs.getLong(1), rs.getLong(2)));
            }
        }
        return points;
    }

    /**
     * 한 구간의 OHLC와 매수·매도 수량. 가격 기록이 없던 구간은 {@code empty}로 표시하고
     * 직전 종가(모르면 {@link #NO_PRICE})로 채운다.
     */
    public record Candle(long startTick, long endTick, long open, long high, long low,
                         long close, long buyQty, long sellQty, boolean empty) {
        /** 가격을 모를 때의 가격 필드 값. */
        public static final long NO_PRICE = 0L;
    }

    /**
     * 실시간 ms 구간 [{@code sinceMs}, {@code untilMs}]를 {@code count}칸 봉으로 자른다.
     * 봉의 시작/끝은 {@code worldTick}(= {@code untilMs} 시점) 기준 월드 틱으로 환산한다.
     */
    public static List<Candle> candlesReal(Connection c, String itemId, long sinceMs,
            long untilMs, int count, long worldTick) throws SQLException {
        // Passes its arguments straight through; since and until are real milliseconds.
        return buildCandles(c, itemId, sinceMs, untilMs, count, worldTick);
    }

    /** 가격이 있는 첫 봉의 시가, 시가를 모르면 첫 가격 기록. 둘 다 없으면 null. */
    public static PricePoint chartStart(List<Candle> candles, List<PricePoint> points) {
        // Candles before any known price have close 0 and are skipped. Only the first priced
        // candle decides the result.
        for (Candle candle : candles) {
            if (candle.close() == 0L) continue;
            if (candle.open() != 0L) return new PricePoint(candle.startTick(), candle.open());
            // An open of 0 means no price existed before that candle, so the first raw point is
            // used instead.
            return points.isEmpty() ? null : points.get(0);
        }
        return null;
    }

    private static List<Candle> buildCandles(Connection c, String itemId, long since,
            long until, int count, long worldTick) throws SQLException {
        // Holds a real-time millisecond stamp and a price.
        record Pt(long at, long price) {}
        List<Pt> pts = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT at, price FROM market_history WHERE item_id = ? " +
                        "AND at BETWEEN ? AND ? ORDER BY at, rowid")) {
            ps.setString(1, itemId);
            ps.setLong(2, since);
            ps.setLong(3, until);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) pts.add(new Pt(rs.getLong(1), rs.getLong(2)));
            }
        }
        // The last price at or before since, or -1 if none. It is queried even when count turns
        // out invalid.
        long seed = priceAtReal(c, itemId, since);
        // A count below 1 gives an empty list.
        if (count < 1) return List.of();
        long from = since;
        // The seed is stamped at since, so it becomes the first candle's open and stops it reading
        // NO_PRICE.
        if (seed >= 0) pts.add(0, new Pt(since, seed));
        // since 0, until 1000 and count 4 give width (1000+3)/4 = 250.
        long width = Math.max(1L, (until - from + count - 1L) / count);
        // That example gives n = min(4, 1000/250+1) = 4. A short range gives fewer candles: since
        // 0, until 2 and count 10 give width 1 and n = 3.
        int n = (int) Math.min(count, (until - from) / width + 1L);
        long[] open = new long[n], high = new long[n], low = new long[n],
                close = new long[n], buy = new long[n], sell = new long[n];
        boolean[] has = new boolean[n];
        for (Pt p : pts) {
            // A point at exactly until computes index 4 and is clamped into the last candle.
            int i = (int) Math.min(n - 1, (p.at() - from) / width);
            // The first point in a bucket sets open, high and low. Since points are sorted by at,
            // close ends as the latest point.
            if (!has[i]) {
                has[i] = true;
                open[i] = high[i] = low[i] = p.price();
            }
            high[i] = Math.max(high[i], p.price());
            low[i] = Math.min(low[i], p.price());
            close[i] = p.price();
        }
        // Trades use the same range and buckets, so quantities also attach to candles that have no
        // price points.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT at, side, qty FROM market_trades WHERE item_id = ? " +
                        "AND at BETWEEN ? AND ? AND qty > 0")) {
            ps.setString(1, itemId);
            ps.setLong(2, from);
            ps.setLong(3, until);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int i = (int) Math.min(n - 1, (rs.getLong(1) - from) / width);
                    if ("BUY".equals(rs.getString(2))) buy[i] += rs.getLong(3);
                    else sell[i] += rs.getLong(3);
                }
            }
        }
        List<Candle> out = new ArrayList<>();
        // prev carries the last close forward to fill gaps. It starts at the seed, or -1.
        long prev = seed;
        for (int i = 0; i < n; i++) {
            // 1틱 = 50ms
            long start = worldTick - (until - (from + i * width)) / 50L;
            // The end is clamped to until, so the last candle ends at worldTick.
            long end = worldTick - (until - Math.min(until, from + (i + 1) * width)) / 50L;
            if (has[i]) {
                // With no earlier price (prev < 0), open is reported as NO_PRICE, and chartStart
                // then falls back to the raw points.
                long startPrice = prev < 0 ? Candle.NO_PRICE : open[i];
                out.add(new Candle(start, end, startPrice, high[i], low[i], close[i], buy[i], sell[i], false));
                prev = close[i];
            } else if (prev >= 0) {
                out.add(new Candle(start, end, prev, prev, prev, prev, buy[i], sell[i], true));
            } else {
                // A gap before any known price is all zeros and marked empty; chartStart skips it
                // because close is 0.
                out.add(new Candle(start, end, 0, 0, 0, 0, buy[i], sell[i], true));
            }
        }
        return out;
    }

    /** {@code worldTick} 시점까지의 마지막 기록가. 기록이 없으면 -1. */
    public static long priceAt(Connection c, String itemId, long worldTick) throws SQLException {
        // Takes the latest row with world_tick up to the given tick. rowid DESC picks the last
        // inserted row on ties.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT price FROM market_history WHERE item_id = ? AND world_tick <= ? " +
                        "ORDER BY world_tick DESC, rowid DESC LIMIT 1")) {
            ps.setString(1, itemId);
            ps.setLong(2, worldTick);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1L;
            }
        }
    }

    /** 실시간 ms 시각까지의 마지막 기록가. 기록이 없으면 -1. */
    private static long priceAtReal(Connection c, String itemId, long atMs) throws SQLException {
        // The same lookup as priceAt, but by real milliseconds in at.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT price FROM market_history WHERE item_id = ? AND at <= ? " +
                        "ORDER BY at DESC, rowid DESC LIMIT 1")) {
            ps.setString(1, itemId); ps.setLong(2, atMs);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : -1L; }
        }
    }

    // ---- 거래량 (market_trades 집계) ----

    /** 거래 한 건을 기록한다. */
    static void recordTrade(Connection c, long now, long worldDay, String uuid, String itemId, String side,
            int qty, long total) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO market_trades(at, day, uuid, item_id, side, qty, total, world_day) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, now);
            // now=172,800,000 gives day 2. This UTC-based day differs from world_day and from the
            // TaxPeriod zone day used by soldToday.
            ps.setLong(2, now / 86_400_000L); // epoch 기준 일 번호
            ps.setString(3, uuid);
            ps.setString(4, itemId);
            ps.setString(5, side);
            ps.setInt(6, qty);
            ps.setLong(7, total);
            ps.setLong(8, worldDay);
            ps.executeUpdate();
        }
    }

    /** {@link TaxPeriod#ZONE} 기준 오늘 이 플레이어가 이 품목을 판 수량. */
    static long soldToday(Connection c, String uuid, String itemId, long now) throws SQLException {
        // The window runs from local midnight in TaxPeriod.ZONE for 86,400,000 ms, with the upper
        // end exclusive.
        ZoneId zone = TaxPeriod.ZONE;
        long start = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
                .atStartOfDay(zone).toInstant().toEpochMilli();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COALESCE(SUM(qty), 0) FROM market_trades WHERE uuid = ? AND item_id = ? " +
                        "AND at >= ? AND at < ? AND side = 'SELL'")) {
            ps.setString(1, uuid);
            ps.setString(2, itemId);
            ps.setLong(3, start);
            ps.setLong(4, start + 86_400_000L);
            // COALESCE guarantees one row, giving 0 when there were no sales, so rs.next() always
            // finds a row.
            try (ResultSet rs = ps.executeQuery()) { rs.next(); return rs.getLong(1); }
        }
    }

    /** 해당 월드 일의 {판매, 구매} 거래금액. */
    public static long[] volume(Connection c, long worldDay) throws SQLException {
        // Slot 0 holds SELL and slot 1 any other side. A day with no trades returns {0, 0}.
        long[] v = new long[2];
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT side, COALESCE(SUM(total), 0) FROM market_trades " +
                        "WHERE world_day = ? GROUP BY side")) {
            ps.setLong(1, worldDay);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) v["SELL".equals(rs.getString(1)) ? 0 : 1] = rs.getLong(2);
            }
        }
        return v;
    }

    /**
     * 가격 지수를 적용한 복사본을 만들고, 공표가가 활성이면 공표가를 붙인다.
     * 10000은 지수 1배다.
     */
    private static MarketItem indexed(Connection c, MarketItem it, boolean active,
            int buyIndex, int sellIndex) throws SQLException {
        // At index ONE for both sides, the item is reused as is. Otherwise both bases are derived
        // from the stored basePrice, one per index.
        MarketItem out = buyIndex == PriceIndex.ONE && sellIndex == PriceIndex.ONE ? it : new MarketItem(it.itemId(),
                PriceIndex.apply(it.basePrice(), buyIndex),
                PriceIndex.apply(it.basePrice(), sellIndex),
                it.stock(), it.targetStock(), it.buyEnabled(), it.sellEnabled());
        if (active) {
            // Looked up per item. A missing published price raises SQLException and fails the
            // whole list call.
            var price = PublishedMarket.price(c, it.itemId());
            if (price == null) throw new SQLException("공표된 시장 가격이 없습니다: " + it.itemId());
            // Keeps the indexed bases beside the posted prices; MarketItem methods prefer the
            // posted values.
            out = new MarketItem(out.itemId(), out.basePrice(), out.sellBasePrice(), out.stock(), out.targetStock(),
                    out.buyEnabled(), out.sellEnabled(), price.buy(), price.sell(), price.neutralBuy(), price.version());
        }
        return out;
    }

    // ---- 내부 ----

    private static void exec(Connection c, String sql, long num, String key) throws SQLException {
        // The SQL must take the long parameter first and the string second.
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, num);
            ps.setString(2, key);
            ps.executeUpdate();
        }
    }

    private static List<MarketItem> list(Connection c, String tail, String arg) throws SQLException {
        List<MarketItem> items = new ArrayList<>();
        // tail is appended as SQL text; arg is bound only when non-null, to the single
        // placeholder.
        try (PreparedStatement ps = c.prepareStatement("SELECT " + COLS + " FROM market_items " + tail)) {
            if (arg != null) ps.setString(1, arg);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String itemId = rs.getString(1);
                    // Rows already stored with unsupported ids are skipped here too.
                    if (!supportsItem(itemId)) continue;
                    items.add(new MarketItem(
                            itemId,
                            rs.getLong(2), rs.getLong(3), rs.getLong(4),
                            rs.getInt(5) != 0, rs.getInt(6) != 0));
                }
            }
        }
        // Publication state and both indexes are read once per call, after the rows, and applied
        // to every item.
        boolean active = PublishedMarket.active(c);
        int buyIndex = PriceIndex.current(c);
        int sellIndex = PriceIndex.currentSell(c);
        // Items are replaced in place with their indexed or published versions.
        for (int i = 0; i < items.size(); i++) items.set(i, indexed(c, items.get(i), active, buyIndex, sellIndex));
        return items;
    }
}
