/*
 * Keeps published market prices for catalog items in SQL tables: each item has anchor prices
 * scaled by a multiplier m, which is kept within a band around a slower-moving reference.
 * recordTrade and recordRecovery log trades into hourly buckets, per-player hourly flows and
 * per-minute flows. run is the periodic tick, executed through Tx.run: it checks clock continuity,
 * closes old hourly buckets and opens new ones, turns finished KST days into reference updates,
 * and publishes multiplier moves at each interval boundary. Each move comes from effective trade
 * pressure, is capped by step and rolling budgets, and is vetted against ingot/block craft loops
 * by diagnostics. Ticks more than 90 seconds apart, a backwards clock or a pending boot mark open
 * buckets invalid.
 */
package kr.zallenex.core.market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.db.Tx;

/**
 * Every member is static and reads or writes through the Connection it is given; nothing is cached
 * between calls, so each method sees the rows as they stand in that connection.
 */
public final class PublishedMarket {
    /**
     * MINUTE and HOUR are in milliseconds; stored minute and hour values are epoch milliseconds
     * floor-divided by them. MAX_HEARTBEAT_GAP is the longest gap between run ticks, 90 seconds,
     * that still counts as continuous.
     */
    private static final long MINUTE = 60_000L, HOUR = 3_600_000L, MAX_HEARTBEAT_GAP = 90_000L;
    /**
     * Interval boundaries are aligned by shifting epoch minutes forward 540 minutes. The hour
     * arithmetic elsewhere uses the matching +9 shift, so day d starts at epoch hour 24*d - 9.
     */
    private static final long KST_OFFSET_MINUTES = 9 * 60L;

    /**
     * Estimate from the clock alone: the end, in ms, of the interval that contains now. With a
     * 60-minute interval and now in epoch minute 1000, the boundary is 960 (1000+540 leaves 40 mod
     * 60) and the result is 1020*60000.
     */
    public static long nextPublicationAt(long now, Policy policy) {
        return (publicationBoundary(now, policy.minutes()) + policy.minutes()) * MINUTE;
    }

    /**
     * Mirrors publishIfDue. When the stored clock matches the interval, the next window starts at
     * the aligned boundary at or after its last processed or valid-from minute. Otherwise
     * publishIfDue will reset the clock to the next whole minute, which ceilMinute reproduces
     * here. The result is the end of that window, the moment publishIfDue first publishes it.
     */
    public static long nextPublicationAt(Connection c, long now, Policy policy) throws SQLException {
        Clock clock = publicationClock(c);
        int minutes = policy.minutes();
        long first = clock != null && clock.interval() == minutes
                ? Math.max(clock.lastMinute(), clock.validFrom()) : ceilMinute(now);
        return (boundaryAtOrAfter(first, minutes) + minutes) * MINUTE;
    }

    /**
     * Returns the latest minute at or before now whose shifted value is a multiple of minutes;
     * floorDiv and floorMod keep this correct for negative inputs.
     */
    private static long publicationBoundary(long now, int minutes) {
        long minute = Math.floorDiv(now, MINUTE);
        return minute - Math.floorMod(minute + KST_OFFSET_MINUTES, minutes);
    }

    /**
     * Rounds a minute up to an aligned boundary. For a 60-minute interval, minute 1000 has offset
     * 40 and gives 1020, while 1020 is already aligned and is returned as is.
     */
    private static long boundaryAtOrAfter(long minute, int minutes) {
        long offset = Math.floorMod(minute + KST_OFFSET_MINUTES, minutes);
        return offset == 0 ? minute : minute + minutes - offset;
    }

    /**
     * Rounds milliseconds up to a whole minute: 120000 gives 2, 120001 gives 3.
     */
    private static long ceilMinute(long now) {
        return Math.floorDiv(now, MINUTE) + (Math.floorMod(now, MINUTE) == 0 ? 0 : 1);
    }
    /**
     * Upper bound for every anchor and quoted unit, so longValueExact on a quoted price cannot
     * fail.
     */
    private static final BigDecimal MAX_PRICE = BigDecimal.valueOf(Long.MAX_VALUE);
    /**
     * Catalog anchors put buy at 125% and sell at 80% of the base price: base 100 starts at buy
     * 125 and sell 80.
     */
    private static final BigDecimal BUY_MARGIN = new BigDecimal("1.25"), SELL_MARGIN = new BigDecimal("0.80");

    /**
     * Whole-unit prices quoted at one multiplier, tagged with the state's price version.
     * neutralBuy is the buy price from the neutral anchor; it serves as the reference cost for the
     * newbie discount.
     */
    public record Price(long version, BigDecimal buy, BigDecimal sell, BigDecimal neutralBuy) {}
    /**
     * One market_items row: base price, stock, target stock and the buy and sell enable flags.
     */
    private record Raw(String id, long base, long stock, long target, boolean buy, boolean sell) {}
    /**
     * One market_published_state row. model changes whenever anchors or enable flags are replaced,
     * and it keys buckets, flows and daily rows; version changes on every saved price change. m is
     * the live multiplier, reference the slow value m is bounded around, started the model's first
     * epoch hour.
     */
    private record State(String id, long model, long version, BigDecimal buy, BigDecimal sell, BigDecimal neutral,
                         double m, double reference, boolean buyEnabled, boolean sellEnabled,
                         long started, long publishedAt) {}
    /**
     * The single market_published_control row. lastHour and heartbeat stay null until the first
     * run tick writes them.
     */
    private record Control(boolean active, Long lastHour, Long heartbeat, boolean bootPending, int players,
                           double tax, long discount, boolean newbie) {}
    /**
     * Hourly bucket per item and model. cap is the per-player effective limit and q the liquidity
     * depth. buys and sells are raw totals, effective* the totals after capping, and tradedM the
     * multiplier when the bucket was opened.
     */
    private record Bucket(long hour, long cap, double q, boolean valid, boolean completed,
                          long buys, long sells, long effectiveBuys, long effectiveSells,
                          double tradedM, boolean minutePolicyReady) {}
    /**
     * The publication clock row: the last boundary minute processed, the first minute a window may
     * start at, and the interval it was set for.
     */
    private record Clock(long lastMinute, long validFrom, int interval) {}
    /**
     * Summed effective buys and sells for one item and model inside a publication window.
     */
    private record MinuteFlow(String id, long model, double buys, double sells) {}
    /**
     * Result of propose. next is the candidate multiplier and proposed the clamped log step.
     * actual is the log movement charged to the budget, zero for holds. reason is the label stored
     * with the publication row.
     */
    private record Proposal(State state, double next, double pressure, double proposed, double actual, String reason) {}
    /**
     * A craft pair: nine small items make one block, and one block yields nine small items.
     */
    private record Recipe(String name, String small, String block) {}
    /**
     * Loop profit without and with the newbie discount; worst() returns the larger of the two.
     */
    private record Profit(long regular, long discounted) { long worst() { return Math.max(regular, discounted); } }
    /**
     * Gross proceeds for selling length units after start units of the same sequence were already
     * sold; the posted-price variant ignores start.
     */
    @FunctionalInterface private interface Gross { long value(int start, int length); }

    /**
     * Craft pairs checked by diagnostics; a pair is skipped unless both items are in the catalog
     * and have state.
     */
    private static final List<Recipe> RECIPES = List.of(
            new Recipe("iron_ingot_block", "minecraft:iron_ingot", "minecraft:iron_block"),
            new Recipe("gold_ingot_block", "minecraft:gold_ingot", "minecraft:gold_block"));

    private PublishedMarket() {}

    /**
     * False while the control row does not exist yet.
     */
    public static boolean active(Connection c) throws SQLException {
        Control control = control(c);
        return control != null && control.active();
    }

    /**
     * Quote at the stored multiplier, or null for unsupported items or items without state. quote
     * throws IllegalArgumentException if the stored multiplier is not positive or buy would fall
     * below sell.
     */
    public static Price price(Connection c, String id) throws SQLException {
        State state = state(c, id);
        return state == null ? null : quote(state, state.m());
    }

    /**
     * 0 means no published state; real models start at 1, so 0 sits below every model number.
     */
    public static long modelVersion(Connection c, String id) throws SQLException {
        State state = state(c, id);
        return state == null ? 0 : state.model();
    }

    /**
     * Invalidates every open bucket and sets boot_pending. The next run tick then counts as
     * non-continuous, and recordTrade writes no minute flows until that tick clears the flag.
     */
    public static void boot(Connection c, long now) throws SQLException {
        ensureControl(c);
        try (Statement s = c.createStatement()) {
            s.executeUpdate("UPDATE market_published_bucket SET valid = 0 WHERE completed = 0");
            s.executeUpdate("UPDATE market_published_control SET boot_pending = 1 WHERE id = 1");
        }
    }

    /**
     * Stores the tax rate and newbie discount that diagnostics uses when pricing craft loops. The
     * WHERE clause skips the write when all three values already match. The rate must be finite
     * and within [0,1], and the discount must be non-negative.
     */
    public static void configureDiagnostics(Connection c, double taxRate,
                                            long dailyNewbieDiscount, boolean newbieEnabled) throws SQLException {
        if (!Double.isFinite(taxRate) || taxRate < 0.0 || taxRate > 1.0 || dailyNewbieDiscount < 0)
            throw new IllegalArgumentException("market diagnostic policy");
        ensureControl(c);
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE market_published_control SET tax_rate=?, newbie_discount=?, newbie_enabled=?\n" +
                        "WHERE id=1 AND (tax_rate<>? OR newbie_discount<>? OR newbie_enabled<>?)\n")) {
            ps.setDouble(1, taxRate); ps.setLong(2, dailyNewbieDiscount); ps.setInt(3, newbieEnabled ? 1 : 0);
            ps.setDouble(4, taxRate); ps.setLong(5, dailyNewbieDiscount); ps.setInt(6, newbieEnabled ? 1 : 0);
            ps.executeUpdate();
        }
    }
    /**
     * Does nothing before the control row exists, or for items that are unsupported or missing
     * from the catalog.
     */
    public static void syncItem(Connection c, String id, long now) throws SQLException {
        if (control(c) == null) return;
        Raw raw = raw(c, id);
        if (raw == null) return;
        syncItem(c, raw, state(c, id), now);
    }

    /**
     * An item seen for the first time gets a catalog-anchored state. For an existing item only a
     * change of buy or sell enablement matters: it starts a new model with the same anchors,
     * multiplier and reference. propose then picks the one-way or two-way pressure formula that
     * fits the new flags.
     */
    private static void syncItem(Connection c, Raw raw, State existing, long now) throws SQLException {
        String id = raw.id();
        if (existing == null) {
            insertState(c, catalogState(raw, 1, 1, hour(now), now));
            return;
        }
        if (existing.buyEnabled() == raw.buy() && existing.sellEnabled() == raw.sell()) return;
        // Open buckets of the outgoing model are invalidated, so they feed neither reference nor
        // prior pressure after the switch.
        invalidateOpen(c, id);
        // addExact makes a counter overflow throw rather than wrap to a model number that may
        // already own rows.
        State next = new State(id, Math.addExact(existing.model(), 1), Math.addExact(existing.version(), 1),
                existing.buy(), existing.sell(), existing.neutral(), existing.m(), existing.reference(),
                raw.buy(), raw.sell(), hour(now), now);
        // saveState replaces model_started_at because the model number differs, so propose holds
        // every window that began before this moment.
        saveState(c, next);
        AuditLog.record(c, now, null, "server", "market.model_direction", id,
                "model=" + existing.model() + "->" + next.model() + " m=" + existing.m()
                + " buy=" + raw.buy() + " sell=" + raw.sell());
    }

    /**
     * Sets multiplier and reference back to 1.0 on fresh catalog anchors under a new model, which
     * keeps the old model's buckets and daily rows apart. Throws SQLException when the item has no
     * catalog row or no state.
     */
    public static void reset(Connection c, String id, long now) throws SQLException {
        Raw raw = raw(c, id);
        State before = state(c, id);
        if (raw == null || before == null) throw new SQLException("가격 재설정 대상이 아닙니다: " + id);
        // The replaced model's open buckets must not count toward the new one's history.
        invalidateOpen(c, id);
        State after = catalogState(raw, Math.addExact(before.model(), 1), Math.addExact(before.version(), 1),
                hour(now), now);
        saveState(c, after);
        AuditLog.record(c, now, null, "server", "market.price_reset", id,
                "model=" + before.model() + "->" + after.model()
                + " anchors=" + before.buy() + "/" + before.sell() + "/" + before.neutral()
                + "->" + after.buy() + "/" + after.sell() + "/" + after.neutral()
                + " m=" + before.m() + " a=" + before.reference());
    }

    /**
     * Logs one executed trade in three places. The per-player flow row limits each player's hourly
     * buys and sells to bucket.cap for effective totals. The bucket holds the raw and effective
     * totals. The minute-flow row feeds publication.
     */
    public static void recordTrade(Connection c, String id, String player, boolean buy,
                                   int qty, long now) throws SQLException {
        if (qty <= 0 || player == null || player.isBlank()) throw new IllegalArgumentException("market trade observation");
        Control control = control(c);
        State state = state(c, id);
        // Trades before the control row exists, or for items without state, are dropped without
        // error.
        if (control == null || state == null) return;
        long h = hour(now);
        // A trade stamped before the last processed hour belongs to a closed hour and is
        // discarded.
        if (control.lastHour() != null && h < control.lastHour()) return;
        // Minute flows are written only when no boot is pending and the clock is not behind the
        // last heartbeat; otherwise the trade still counts toward the hourly bucket.
        boolean minuteEligible = !control.bootPending() && (control.heartbeat() == null || now >= control.heartbeat());
        // A clock behind the last heartbeat invalidates open buckets, sets boot_pending again and
        // deletes minute flows from the heartbeat minute on.
        if (control.heartbeat() != null && now < control.heartbeat())
            markDiscontinuous(c, control.heartbeat());
        Bucket bucket = bucket(c, state, h);
        // The trade arrived before the tick opened this hour's bucket. The bucket is created
        // invalid and not minute-ready, sized by DEFAULT_POLICY. It is excluded from reference and
        // prior pressure, and propose holds any window overlapping it. The tick's later
        // createBucket cannot replace it, because it ignores existing rows.
        if (bucket == null) {
            Raw raw = raw(c, id);
            if (raw == null) return;
            createBucket(c, state, raw, h, control.players(), false, false, DEFAULT_POLICY);
            bucket = bucket(c, state, h);
        }
        // Completed buckets take no more trades; the bucket UPDATE below would match no row
        // anyway.
        if (bucket.completed()) return;

        // The player's totals so far this hour; a missing row means zero.
        long oldBuy = 0, oldSell = 0;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT buy_qty,sell_qty FROM market_published_flow WHERE item_id=? AND model_version=? " +
                        "AND hour=? AND player=?")) {
            ps.setString(1, id); ps.setLong(2, state.model()); ps.setLong(3, h); ps.setString(4, player);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    oldBuy = rs.getLong(1);
                    oldSell = rs.getLong(2);
                }
            }
        }
        // addExact makes an overflowing running total throw instead of wrapping.
        long newBuy = buy ? Math.addExact(oldBuy, qty) : oldBuy;
        long newSell = buy ? oldSell : Math.addExact(oldSell, qty);
        long buyQty = Math.addExact(bucket.buys(), buy ? qty : 0);
        long sellQty = Math.addExact(bucket.sells(), buy ? 0 : qty);
        // Only the part below cap counts. With cap 50, a player who had bought 40 and buys 20 more
        // goes from min(50,40)=40 to min(50,60)=50, adding 10 effective units.
        long effectiveBuy = Math.addExact(bucket.effectiveBuys(),
                Math.min(bucket.cap(), newBuy) - Math.min(bucket.cap(), oldBuy));
        long effectiveSell = Math.addExact(bucket.effectiveSells(),
                Math.min(bucket.cap(), newSell) - Math.min(bucket.cap(), oldSell));

        // The upsert stores the player's absolute new totals, not increments.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO market_published_flow(item_id,model_version,hour,player,buy_qty,sell_qty) " +
                        "VALUES(?,?,?,?,?,?)\n" +
                        "ON CONFLICT(item_id,model_version,hour,player) DO UPDATE SET buy_qty=excluded.buy_qty," +
                        "sell_qty=excluded.sell_qty\n")) {
            ps.setString(1, id); ps.setLong(2, state.model()); ps.setLong(3, h);
            ps.setString(4, player); ps.setLong(5, newBuy); ps.setLong(6, newSell);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE market_published_bucket SET buy_qty=?,sell_qty=?,buy_effective=?,sell_effective=?\n" +
                        "WHERE item_id=? AND model_version=? AND hour=? AND completed=0\n")) {
            ps.setLong(1, buyQty); ps.setLong(2, sellQty);
            ps.setLong(3, effectiveBuy); ps.setLong(4, effectiveSell);
            ps.setString(5, id); ps.setLong(6, state.model()); ps.setLong(7, h);
            ps.executeUpdate();
        }
        if (!minuteEligible) return;
        // Adds the raw quantities and this trade's effective deltas, so each minute's effective
        // sum grows exactly as much as the bucket's effective totals did for this trade.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO market_published_minute_flow(item_id,model_version,minute,buy_qty,sell_qty,buy_effective,sell_effective)\n" +
                        "VALUES(?,?,?,?,?,?,?)\n" +
                        "ON CONFLICT(item_id,model_version,minute) DO UPDATE SET\n" +
                        "    buy_qty=buy_qty+excluded.buy_qty,sell_qty=sell_qty+excluded.sell_qty,\n" +
                        "    buy_effective=buy_effective+excluded.buy_effective,sell_effective=sell_effective+excluded.sell_effective\n")) {
            ps.setString(1, id); ps.setLong(2, state.model()); ps.setLong(3, Math.floorDiv(now, MINUTE));
            ps.setLong(4, buy ? qty : 0); ps.setLong(5, buy ? 0 : qty);
            ps.setLong(6, effectiveBuy - bucket.effectiveBuys());
            ps.setLong(7, effectiveSell - bucket.effectiveSells());
            ps.executeUpdate();
        }
    }

    /**
     * Adds delta to the item's recovery total for the current hour. Zero deltas, unsupported items
     * and a missing control row are ignored. The sum is formed in Java with addExact, so overflow
     * throws.
     */
    public static void recordRecovery(Connection c, String id, long delta, long now) throws SQLException {
        if (!Market.supportsItem(id) || delta == 0 || control(c) == null) return;
        long h = hour(now);
        long old = 0;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT delta FROM market_published_recovery WHERE item_id=? AND hour=?")) {
            ps.setString(1, id); ps.setLong(2, h);
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) old = rs.getLong(1); }
        }
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO market_published_recovery(item_id,hour,delta) VALUES(?,?,?)\n" +
                        "ON CONFLICT(item_id,hour) DO UPDATE SET delta=excluded.delta\n")) {
            ps.setString(1, id); ps.setLong(2, h); ps.setLong(3, Math.addExact(old, delta));
            ps.executeUpdate();
        }
    }
    /**
     * Runs one tick through Tx.run and returns whether any multiplier was published. A negative
     * activePlayers keeps the stored player count. A change of activate re-anchors every item.
     */
    public static boolean run(Connection c, long now, boolean activate, int activePlayers, Policy policy)
            throws Exception {
        return Tx.run(c, () -> runInTransaction(c, now, activate, activePlayers, policy));
    }

    private static boolean runInTransaction(Connection c, long now, boolean activate, int activePlayers,
                                            Policy policy) throws SQLException {
        // Creates the control row on the first call, so control below is not null.
        ensureControl(c);
        Control control = control(c);
        long h = hour(now);
        Long previous = control.lastHour();
        Long heartbeat = control.heartbeat();
        // A clock that moved back, in hours or behind the last heartbeat, ends the tick without
        // publishing. lastHour and heartbeat are left as they were, so the next tick is measured
        // against them again.
        if (previous != null && (h < previous || (heartbeat != null && now < heartbeat))) {
            markDiscontinuous(c, heartbeat == null ? now : heartbeat);
            return false;
        }
        // Continuous means the previous tick was at most 90 seconds ago and no boot came in
        // between. With heartbeat 100000, now 185000 is continuous and now 200000 is not.
        boolean continuous = previous != null && heartbeat != null && now >= heartbeat
                && now - heartbeat <= MAX_HEARTBEAT_GAP && !control.bootPending();
        // Same hour and no activation change: refresh the heartbeat and publish. Catalog changes
        // are picked up by the tick only on an hour change, an activation change or the first
        // tick; the public syncItem covers them in between.
        if (previous != null && previous == h && activate == control.active()) {
            // A gap inside the hour spoils that hour's observation, so every open bucket becomes
            // invalid.
            if (!continuous) invalidateOpen(c, null);
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE market_published_control SET heartbeat_at=?,boot_pending=0,active_players=? WHERE id=1")) {
                // A negative activePlayers keeps the stored count.
                ps.setLong(1, now); ps.setInt(2, activePlayers >= 0 ? activePlayers : control.players());
                ps.executeUpdate();
            }
            return publishIfDue(c, now, policy);
        }
        Map<String, Raw> catalog = catalog(c);
        Map<String, State> existing = states(c);
        // First tick with an empty state table: every catalog item is seeded under model 1 from
        // the legacy stock-curve prices at the current price indexes.
        if (existing.isEmpty()) {
            int buyIndex = PriceIndex.current(c);
            int sellIndex = PriceIndex.currentSell(c);
            for (Raw raw : catalog.values())
                insertState(c, legacyState(raw, 1, 1, h, now, buyIndex, sellIndex));
            existing = states(c);
        }
        // An activation change re-anchors every item under a new model. Control and states are
        // then reloaded so the later steps see the new models.
        if (activate != control.active()) {
            reanchor(c, catalog, h, now, activate);
            control = control(c);
            existing = states(c);
        }
        // New catalog items get a catalog-anchored state, and changed enable flags start a new
        // model.
        for (Raw raw : catalog.values()) syncItem(c, raw, existing.get(raw.id()), now);
        // A skipped hour or a broken heartbeat invalidates the open buckets before they are
        // closed.
        if (previous != null && (!continuous || h > previous + 1)) invalidateOpen(c, null);
        if (previous != null && h > previous) {
            // Normal roll to the next hour: the previous hour's buckets close as HOLD or MISSING,
            // and closeHour summarizes the day if that hour ended it. Otherwise every open bucket
            // up to previous closes as OUTAGE, and only the day holding previous is summarized.
            // Days lying wholly inside the gap get no daily row.
            if (h == previous + 1 && continuous) closeHour(c, previous, now, catalog, policy);
            else {
                closeInvalid(c, previous);
                // Day index with the 9-hour shift: hour 14 is in day floorDiv(23,24)=0, and hour
                // 15 is in day 1.
                long previousDay = Math.floorDiv(previous + 9, 24);
                if (previousDay < Math.floorDiv(h + 9, 24))
                    summarizeDay(c, previousDay, now, catalog, policy);
            }
        }
        int players = activePlayers >= 0 ? activePlayers : control.players();
        // Publication runs after the old hour is closed and before the new hour's buckets exist.
        boolean changed = publishIfDue(c, now, policy);
        if (previous == null || h > previous) {
            // A new bucket is valid only when its hour directly follows the previous one, the
            // heartbeat is continuous and a player count was supplied. Buckets opened here are
            // always minute-ready, unlike those opened by recordTrade.
            boolean valid = previous != null && h == previous + 1 && continuous && activePlayers >= 0;
            // createBucket ignores existing rows, so a bucket opened earlier by recordTrade keeps
            // its invalid, not-ready flags.
            for (State state : states(c).values()) {
                Raw raw = catalog.get(state.id());
                if (raw != null) createBucket(c, state, raw, h, players, valid, true, policy);
            }
        }
        // Written last: if an earlier step throws, this statement is not reached and last_hour and
        // heartbeat keep their old values.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE market_published_control SET last_hour=?, heartbeat_at=?, boot_pending=0, " +
                        "active_players=? WHERE id=1\n")) {
            ps.setLong(1, h); ps.setLong(2, now); ps.setInt(3, players); ps.executeUpdate();
        }
        return changed;
    }

    /**
     * Replaces every catalog item's anchors with legacy stock-curve prices at the current price
     * indexes, under a new model with multiplier and reference at 1.0. It then stores the
     * activation flag and audits the switch.
     */
    private static void reanchor(Connection c, Map<String, Raw> catalog, long h, long now, boolean active)
            throws SQLException {
        invalidateOpen(c, null);
        int index = PriceIndex.current(c);
        int sellIndex = PriceIndex.currentSell(c);
        Map<String, State> existing = states(c);
        for (Raw raw : catalog.values()) {
            State old = existing.get(raw.id());
            State next = legacyState(raw, old == null ? 1 : Math.addExact(old.model(), 1),
                    old == null ? 1 : Math.addExact(old.version(), 1), h, now, index, sellIndex);
            if (old == null) insertState(c, next);
            else saveState(c, next);
        }
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE market_published_control SET active=? WHERE id=1")) {
            ps.setInt(1, active ? 1 : 0);
            ps.executeUpdate();
        }
        AuditLog.record(c, now, null, "server",
                active ? "market.published_activate" : "market.published_shadow", "market",
                "index=" + index + " items=" + catalog.size());
    }

    /**
     * Completes every open bucket of hour h: buckets still valid get reason HOLD, invalid ones
     * MISSING. When h is the last hour of a day, because h+10 is divisible by 24 (h=14 for day 0),
     * that day is summarized.
     */
    private static void closeHour(Connection c, long h, long now, Map<String, Raw> catalog, Policy policy)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE market_published_bucket SET completed=1, reason=CASE WHEN valid=0 THEN 'MISSING' " +
                        "ELSE 'HOLD' END WHERE hour=? AND completed=0")) {
            ps.setLong(1, h);
            ps.executeUpdate();
        }
        // h is the last hour of a KST day
        if (Math.floorMod(h + 10, 24) == 0)
            summarizeDay(c, Math.floorDiv(h + 9, 24), now, catalog, policy);
    }

    /**
     * Runs the daily reference update for each stored state whose item is still in the catalog.
     */
    private static void summarizeDay(Connection c, long day, long now, Map<String, Raw> catalog, Policy policy)
            throws SQLException {
        for (State state : states(c).values())
            if (catalog.containsKey(state.id()))
                updateReference(c, state, day, now, policy);
    }

    /**
     * Publishes every window between the stored clock and the current boundary that holds minute
     * flows, then moves the clock to the boundary. A missing clock, or one set for a different
     * interval, is reset instead and nothing is published. Its valid_from of the next whole minute
     * makes the first window start at the following aligned boundary, so a partly observed
     * interval is not published.
     */
    private static boolean publishIfDue(Connection c, long now, Policy policy) throws SQLException {
        long boundary = publicationBoundary(now, policy.minutes());
        Clock clock = publicationClock(c);
        if (clock != null && clock.interval() == policy.minutes()) {
            int minutes = policy.minutes();
            long first = boundaryAtOrAfter(Math.max(clock.lastMinute(), clock.validFrom()), minutes);
            // No complete window has ended since the clock was last advanced.
            if (first >= boundary) return false;
            boolean changed = false;
            // The MIN query spans all items, so one lookup finds the earliest window holding any
            // trade.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT MIN(minute) FROM market_published_minute_flow WHERE minute>=? AND minute<?")) {
                ps.setLong(2, boundary);
                // jump straight to the next interval that has recorded trades
                for (; first < boundary; first += minutes) {
                    ps.setLong(1, first);
                    long tradedMinute;
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) break;
                        tradedMinute = rs.getLong(1);
                        if (rs.wasNull()) break;
                    }
                    // Snaps back to the start of the window containing that traded minute, and the
                    // loop step then moves past it. With 60-minute windows, first 960 and the
                    // earliest trade at minute 1100, the window [1080,1140) is published and the
                    // next search starts at 1140.
                    first = publicationBoundary(tradedMinute * MINUTE, minutes);
                    changed |= publish(c, first, first + minutes, now, policy);
                }
            }
            // The clock moves to the boundary even if nothing was published, so idle intervals are
            // not searched again.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE market_publication_clock SET last_minute=? WHERE id=1")) {
                ps.setLong(1, boundary); ps.executeUpdate();
            }
            // Prunes minute flows more than 1440 minutes older than the boundary.
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM market_published_minute_flow WHERE minute<?")) {
                ps.setLong(1, boundary - 1440);
                ps.executeUpdate();
            }
            return changed;
        }
        // On reset, last_minute never moves behind a stored clock that is ahead of the current
        // boundary.
        long last = clock == null ? boundary : Math.max(clock.lastMinute(), boundary);
        long validFrom = ceilMinute(now);
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO market_publication_clock(id,last_minute,valid_from,interval_minutes) VALUES(1,?,?,?)\n" +
                        "ON CONFLICT(id) DO UPDATE SET last_minute=excluded.last_minute,valid_from=excluded.valid_from,\n" +
                        "    interval_minutes=excluded.interval_minutes\n")) {
            ps.setLong(1, last); ps.setLong(2, validFrom); ps.setInt(3, policy.minutes());
            ps.executeUpdate();
        }
        return false;
    }

    /**
     * Null when the clock row has never been written.
     */
    private static Clock publicationClock(Connection c) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(
                "SELECT last_minute,valid_from,interval_minutes FROM market_publication_clock WHERE id=1")) {
            return rs.next() ? new Clock(rs.getLong(1), rs.getLong(2), rs.getInt(3)) : null;
        }
    }

    /**
     * Publishes the window [first, boundary). Flows are summed per item and model; flows of an
     * outdated model, or of items no longer in the catalog, get no proposal. diagnostics checks
     * all proposals together. A changing item in a craft loop that would grow more profitable
     * keeps its old multiplier, with reason RECIPE_HOLD.
     */
    private static boolean publish(Connection c, long first, long boundary, long now, Policy policy)
            throws SQLException {
        List<MinuteFlow> flows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT item_id,model_version,SUM(buy_effective * 1.0),SUM(sell_effective * 1.0)\n" +
                        "FROM market_published_minute_flow WHERE minute>=? AND minute<? GROUP BY item_id,model_version\n")) {
            ps.setLong(1, first); ps.setLong(2, boundary);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    flows.add(new MinuteFlow(rs.getString(1), rs.getLong(2), rs.getDouble(3), rs.getDouble(4)));
            }
        }
        if (flows.isEmpty()) return false;
        Map<String, Raw> catalog = catalog(c);
        Map<String, State> all = states(c);
        Map<String, Proposal> proposals = new HashMap<>();
        for (MinuteFlow flow : flows) {
            State state = all.get(flow.id());
            if (state != null && state.model() == flow.model() && catalog.containsKey(state.id()))
                proposals.put(state.id(), propose(c, state, first, boundary, now, flow, policy));
        }
        Set<String> held = diagnostics(c, now, "PUBLICATION", catalog, all, proposals, false);
        boolean changed = false;
        for (Proposal p : proposals.values()) {
            State before = p.state();
            // Only an actual move is blocked; a held item whose proposal changes nothing keeps its
            // own reason.
            boolean blocked = held.contains(before.id()) && p.next() != before.m();
            double next = blocked ? before.m() : p.next();
            double actual = blocked ? 0 : p.actual();
            String reason = blocked ? "RECIPE_HOLD" : p.reason();
            if (actual != 0) {
                changed = true;
                State after = new State(before.id(), before.model(), Math.addExact(before.version(), 1),
                        before.buy(), before.sell(), before.neutral(), next, before.reference(),
                        before.buyEnabled(), before.sellEnabled(), before.started(), now);
                saveState(c, after);
                AuditLog.record(c, now, null, "server", "market.price_publish", before.id(),
                        "minute=" + boundary + " version=" + after.version() + " pressure=" + p.pressure()
                        + " proposed=" + p.proposed() + " actual=" + actual + " m=" + before.m() + "->" + next);
            }
            // Every proposal writes a publication row, holds and deadband results included;
            // propose later sums the non-zero actual_delta values of these rows as its movement
            // budget.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO market_published_publication(item_id,model_version,minute,started_minute,at,pressure," +
                            "proposed_delta,actual_delta,reason)\n" +
                            "VALUES(?,?,?,?,?,?,?,?,?)\n")) {
                ps.setString(1, before.id()); ps.setLong(2, before.model()); ps.setLong(3, boundary);
                ps.setLong(4, first); ps.setLong(5, now); ps.setDouble(6, p.pressure());
                ps.setDouble(7, p.proposed()); ps.setDouble(8, actual); ps.setString(9, reason);
                ps.executeUpdate();
            }
        }
        return changed;
    }

    /**
     * Turns one window's effective flow into a candidate multiplier. Pressure compares buys with
     * sells when both directions are open, or the open direction with a historical per-hour
     * baseline, damped by bucket depth. It is then scaled by responseBps, capped by the step and
     * rolling-movement budgets, bounded around reference, and checked against the rounded unit
     * prices.
     */
    private static Proposal propose(Connection c, State state, long first, long boundary, long now,
                                    MinuteFlow flow, Policy policy) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT model_started_at FROM market_published_state WHERE item_id=? AND model_version=?")) {
            ps.setString(1, state.id()); ps.setLong(2, state.model());
            try (ResultSet rs = ps.executeQuery()) {
                // Hold when there is no state row for this model, or the model began after the
                // window's first minute, so the window does not fully belong to this model.
                if (!rs.next() || rs.getLong(1) > first * MINUTE) return hold(state, "MISSING");
            }
        }
        double buys = flow.buys(), sells = flow.sells(), depth = 0;
        // Window minutes map to epoch hours by floorDiv by 60; boundary - 1 is the window's last
        // minute.
        long firstHour = Math.floorDiv(first, 60), lastHour = Math.floorDiv(boundary - 1, 60);
        long observedMinutes = 0;
        // Depth is each overlapping bucket's q weighted by its share of the window. A 45-minute
        // window [1035,1080) lies in hour 17 and adds 45/60 of that hour's q. Hours without a
        // bucket add nothing, and a bucket that is not minute-ready holds the window.
        for (long sample = firstHour; sample <= lastHour; sample++) {
            Bucket current = bucket(c, state, sample);
            if (current == null) continue;
            if (!current.minutePolicyReady()) return hold(state, "MISSING");
            long covered = Math.min(boundary, (sample + 1) * 60) - Math.max(first, sample * 60);
            observedMinutes += covered;
            depth += current.q() * covered / 60.0;
        }
        double pressure;
        if (state.buyEnabled() && state.sellEnabled()) {
            double numerator = 0, denominator = 0;
            // Prior pressure pools the completed valid buckets of the priorHours hours before the
            // window, skipping hours before the model started. q sits in the denominator, so thin
            // history stays close to zero.
            for (long prior = firstHour - policy.priorHours(); prior < firstHour; prior++) {
                if (prior < state.started()) continue;
                Bucket priorBucket = bucket(c, state, prior);
                if (priorBucket != null && priorBucket.completed() && priorBucket.valid()) {
                    numerator += (double) priorBucket.effectiveBuys() - priorBucket.effectiveSells();
                    denominator += (double) priorBucket.effectiveBuys() + priorBucket.effectiveSells()
                            + priorBucket.q();
                }
            }
            // With buys 30, sells 10 and depth 20, current pressure is 20/60=0.333. At the default
            // 40% weight and no prior history, the blend gives 0.133.
            double currentPressure = (buys - sells) / (buys + sells + depth);
            double currentWeight = ratio(policy.currentWeightBps());
            pressure = currentWeight * currentPressure
                    + (1 - currentWeight) * (denominator == 0 ? 0 : numerator / denominator);
        } else if (!state.buyEnabled() && !state.sellEnabled()) {
            return hold(state, "DISABLED");
        } else {
            boolean buying = state.buyEnabled();
            // Only one direction is open, so the traded amount is compared with the median
            // per-hour average of earlier days, scaled to the observed minutes. A baseline of 12
            // per hour over 60 minutes, with 20 bought and depth 8, gives (20-12)/(20+12+8)=0.2.
            // Sell-only pressure is negated, so heavy selling lowers m.
            Double baseline = oneWayBaseline(c, state, Math.floorDiv(firstHour + 9, 24), buying, policy);
            if (baseline == null) return hold(state, "BASELINE_MISSING");
            double expected = baseline * observedMinutes / 60.0, x = buying ? buys : sells;
            // No trade in the open direction gives no signal, so the window is held.
            if (x == 0) return hold(state, "NO_DIRECTION_TRADE");
            pressure = (x - expected) / (x + expected + depth);
            if (!buying) pressure = -pressure;
        }
        // With the default 500 bps deadband, a pressure of magnitude up to 0.05 moves nothing.
        if (Math.abs(pressure) <= ratio(policy.deadbandBps()))
            return new Proposal(state, state.m(), pressure, 0, 0, "DEADBAND");
        // The rolling budget is log(1+movementBps) minus the absolute log moves already charged in
        // the last movementHours. At the default 300 bps that allows about 0.0296 per 24 hours.
        double used = 0;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COALESCE(SUM(ABS(actual_delta)),0) FROM market_published_publication\n" +
                        "WHERE item_id=? AND model_version=? AND at>? AND at<=? AND actual_delta<>0\n")) {
            ps.setString(1, state.id()); ps.setLong(2, state.model());
            ps.setLong(3, now - policy.movementHours() * HOUR); ps.setLong(4, now);
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) used = rs.getDouble(1); }
        }
        double remaining = Math.log1p(ratio(policy.movementBps())) - used;
        // A spent budget (remaining at or below 1e-15) sets limit to zero, and the clamp below
        // then allows no step.
        double limit = Math.min(Math.log1p(ratio(policy.stepBps())),
                remaining > 1e-15 ? remaining : 0);
        // With the default 100 bps response, a pressure of 0.133 proposes a log step of 0.00133.
        double proposed = clamp(ratio(policy.responseBps()) * pressure, -limit, limit);
        // Bounds are reference times the min and max multipliers (0.25 and 4.0 by default),
        // widened to include m itself. An m already outside the band may move back toward it but
        // not further out.
        double next = clamp(state.m() * Math.exp(proposed),
                Math.min(state.m(), state.reference() * ratio(policy.minMultiplierBps())),
                Math.max(state.m(), state.reference() * ratio(policy.maxMultiplierBps())));
        // A zero budget or a clamp at the band edge leaves m unchanged, giving reason LIMIT.
        if (next == state.m())
            return new Proposal(state, state.m(), pressure, proposed, 0, "LIMIT");
        try {
            Price before = quote(state, state.m());
            Price after = quote(state, next);
            // Each whole-unit price must also stay within stepBps of its current value.
            if (!withinStep(before.buy(), after.buy(), policy.stepBps())
                    || !withinStep(before.sell(), after.sell(), policy.stepBps())
                    || !withinStep(before.neutralBuy(), after.neutralBuy(), policy.stepBps()))
                return new Proposal(state, state.m(), pressure, proposed, 0, "UNIT_LIMIT");
            // The charge is the largest of the multiplier's log move and each quoted unit's log
            // move, because rounding can move a unit price much further. A buy anchor of 10 quotes
            // 10 at m 1.0 and ceil(10.01)=11 at m 1.001. That is a log move of 0.095, above the
            // default budget, so the proposal is refused.
            double internal = Math.log(next / state.m());
            double effective = Math.max(Math.abs(internal), Math.max(unitMovement(before.buy(), after.buy()),
                    Math.max(unitMovement(before.sell(), after.sell()),
                            unitMovement(before.neutralBuy(), after.neutralBuy()))));
            if (effective > remaining + 1e-15)
                return new Proposal(state, state.m(), pressure, proposed, 0, "UNIT_LIMIT");
            // actual takes the sign of the multiplier move.
            return new Proposal(state, next, pressure, proposed, Math.copySign(effective, internal), "PRESSURE");
        } catch (ArithmeticException | IllegalArgumentException e) {
            return new Proposal(state, state.m(), pressure, proposed, 0, "UNREPRESENTABLE");
        }
    }

    /**
     * The larger price may exceed the smaller by at most floor(smaller*bps/10000), computed in two
     * parts so the product cannot overflow: smaller 12345 with bps 3000 gives 3000+703=3703.
     */
    private static boolean withinStep(BigDecimal before, BigDecimal after, int bps) {
        long a = before.longValueExact(), b = after.longValueExact();
        long smaller = Math.min(a, b), larger = Math.max(a, b);
        long allowed = smaller / 10_000 * bps + smaller % 10_000 * bps / 10_000;
        return larger - smaller <= allowed;
    }

    /**
     * Log ratio of the larger to the smaller unit price; quoted units are at least 1, so the
     * division is defined.
     */
    private static double unitMovement(BigDecimal before, BigDecimal after) {
        long a = before.longValueExact(), b = after.longValueExact();
        long smaller = Math.min(a, b), larger = Math.max(a, b);
        return Math.log1p((double) (larger - smaller) / smaller);
    }

    /**
     * Zero pressure and movement with the multiplier unchanged; the reason still reaches the
     * publication row.
     */
    private static Proposal hold(State state, String reason) {
        return new Proposal(state, state.m(), 0, 0, 0, reason);
    }

    /**
     * Median of the daily per-hour effective averages for the open direction over the oneWayDays
     * days before day. Returns null when fewer than oneWayMinDays days have an average.
     */
    private static Double oneWayBaseline(Connection c, State state, long day, boolean buying,
                                         Policy policy) throws SQLException {
        List<Double> averages = new ArrayList<>();
        String col = buying ? "buy_average" : "sell_average";
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + col + " FROM market_published_daily WHERE item_id=? AND model_version=? " +
                        "AND day>=? AND day<? AND " + col + " IS NOT NULL ORDER BY day")) {
            ps.setString(1, state.id()); ps.setLong(2, state.model());
            ps.setLong(3, day - policy.oneWayDays()); ps.setLong(4, day);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) averages.add(rs.getDouble(1));
            }
        }
        return averages.size() < policy.oneWayMinDays() ? null : median(averages);
    }

    /**
     * Writes one daily row for the item's model and may move its reference toward the median
     * multiplier of recent valid days. Because of INSERT OR IGNORE, a day already recorded returns
     * before reference is touched, so a repeated summary cannot move it twice.
     */
    private static void updateReference(Connection c, State state, long day, long now, Policy policy)
            throws SQLException {
        // Day d covers epoch hours 24d-9 through 24d+14; day 0 runs from hour -9 through hour 14.
        long first = day * 24 - 9;
        int count = 0, traded = 0;
        double buyTotal = 0, sellTotal = 0;
        List<Double> tradedMultipliers = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT valid,completed,buy_qty,sell_qty,buy_effective,sell_effective,traded_m\n" +
                        "FROM market_published_bucket WHERE item_id=? AND model_version=? " +
                        "AND hour>=? AND hour<? ORDER BY hour\n")) {
            ps.setString(1, state.id()); ps.setLong(2, state.model());
            ps.setLong(3, first); ps.setLong(4, first + 24);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Only valid completed hours count. Their effective totals build the per-hour
                    // averages, and those with any raw trade add their bucket's opening multiplier
                    // to the daily median.
                    if (rs.getInt(1) == 0 || rs.getInt(2) == 0) continue;
                    count++; buyTotal += rs.getLong(5); sellTotal += rs.getLong(6);
                    if (rs.getLong(3) <= 0 && rs.getLong(4) <= 0) continue;
                    traded++; tradedMultipliers.add(rs.getDouble(7));
                }
            }
        }
        int players = 0;
        // Distinct players with a positive trade in those same valid completed hours.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(DISTINCT f.player) FROM market_published_flow f JOIN market_published_bucket b\n" +
                        "ON b.item_id=f.item_id AND b.model_version=f.model_version AND b.hour=f.hour\n" +
                        "WHERE f.item_id=? AND f.model_version=? AND f.hour>=? AND f.hour<? " +
                        "AND b.valid=1 AND b.completed=1\nAND (f.buy_qty>0 OR f.sell_qty>0)\n")) {
            ps.setString(1, state.id()); ps.setLong(2, state.model());
            ps.setLong(3, first); ps.setLong(4, first + 24);
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) players = rs.getInt(1); }
        }
        // A day counts only with all 24 hours valid, at least referenceMinHours traded hours and
        // at least referenceMinPlayers players, 2 and 2 by default.
        boolean complete = count == 24;
        boolean valid = complete && traded >= policy.referenceMinHours()
                && players >= policy.referenceMinPlayers();
        Double daily = traded == 0 ? null : median(tradedMultipliers);
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT OR IGNORE INTO market_published_daily(item_id,model_version,day,complete,valid," +
                        "traded_hours,players,\n" +
                        "    median_m,buy_average,sell_average,reference_before,reference_after," +
                        "reason)\n" +
                        "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)\n")) {
            ps.setString(1, state.id()); ps.setLong(2, state.model()); ps.setLong(3, day);
            ps.setInt(4, complete ? 1 : 0); ps.setInt(5, valid ? 1 : 0);
            ps.setInt(6, traded); ps.setInt(7, players);
            if (daily == null) ps.setNull(8, Types.REAL); else ps.setDouble(8, daily);
            // Averages are kept for a complete day, or for a partial day when the model already
            // existed at the day's first hour. A day in which the model started after its first
            // hour gets null averages, and oneWayBaseline skips it.
            if (count > 0 && (complete || state.started() <= first)) {
                ps.setDouble(9, buyTotal / count);
                ps.setDouble(10, sellTotal / count);
            } else { ps.setNull(9, Types.REAL); ps.setNull(10, Types.REAL); }
            // Reference before and after start out equal with reason INSUFFICIENT; the updates
            // below replace both only when a reference step is taken.
            ps.setDouble(11, state.reference()); ps.setDouble(12, state.reference());
            ps.setString(13, "INSUFFICIENT");
            if (ps.executeUpdate() == 0) return;
        }
        // Medians of the valid days among the last referenceDays days, this one included.
        List<Double> medians = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT median_m FROM market_published_daily WHERE item_id=? AND model_version=? " +
                        "AND day>=? AND day<=? AND valid=1\n")) {
            ps.setString(1, state.id()); ps.setLong(2, state.model());
            ps.setLong(3, day - policy.referenceDays() + 1); ps.setLong(4, day);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) medians.add(rs.getDouble(1));
            }
        }
        if (!valid || medians.size() < policy.referenceMinDays()) return;
        // The step is referenceWeight times the log gap to the median, capped at
        // log(1+referenceStep). With defaults, a median of 1.2 against reference 1.0 gives
        // 0.15*0.182=0.027. That is capped to log(1.01)≈0.00995, so reference becomes 1.01.
        double limit = Math.log1p(ratio(policy.referenceStepBps()));
        double step = clamp(ratio(policy.referenceWeightBps())
                * Math.log(median(medians) / state.reference()), -limit, limit);
        // Reference stays where the current m lies within [reference*min, reference*max], widened
        // to include the present reference.
        double next = clamp(state.reference() * Math.exp(step),
                Math.min(state.reference(), state.m() / ratio(policy.maxMultiplierBps())),
                Math.max(state.reference(), state.m() / ratio(policy.minMultiplierBps())));
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE market_published_state SET reference=? WHERE item_id=? AND model_version=?")) {
            ps.setDouble(1, next); ps.setString(2, state.id()); ps.setLong(3, state.model());
            ps.executeUpdate();
        }
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE market_published_daily SET reference_after=?,reason='UPDATED' " +
                        "WHERE item_id=? AND model_version=? AND day=?")) {
            ps.setDouble(1, next); ps.setString(2, state.id()); ps.setLong(3, state.model());
            ps.setLong(4, day); ps.executeUpdate();
        }
        if (next != state.reference())
            AuditLog.record(c, now, null, "server", "market.reference_update", state.id(),
                    "day=" + day + " valid_days=" + medians.size()
                    + " reference=" + state.reference() + "->" + next);
    }

    /**
     * Runs the ACTIVATION diagnostics, comparing posted prices from fresh legacy anchors with the
     * live stock-curve prices. Returns true when no craft direction would become more profitable.
     * Diagnostic rows are written even though nothing is activated.
     */
    public static boolean activationReady(Connection c, long now) throws SQLException {
        Control control = control(c);
        if (control == null) return false;
        Map<String, Raw> catalog = catalog(c);
        Map<String, State> anchors = new HashMap<>();
        int index = PriceIndex.current(c);
        int sell = PriceIndex.currentSell(c);
        for (Raw raw : catalog.values())
            anchors.put(raw.id(), legacyState(raw, 1, 1, hour(now), now, index, sell));
        return diagnostics(c, now, "ACTIVATION", catalog, anchors, Map.of(), true).isEmpty();
    }

    /**
     * For each craft pair and direction, compares the craft-and-sell profit at current prices with
     * the profit at candidate prices, for 1 up to 64 crafts, as source stock allows. If any craft
     * count turns profitable or more profitable, in the regular or discounted variant, both items
     * are returned as held. A diagnostic row is written for each direction checked.
     */
    private static Set<String> diagnostics(Connection c, long now, String phase,
                                           Map<String, Raw> catalog, Map<String, State> states,
                                           Map<String, Proposal> proposals,
                                           boolean legacyBaseline) throws SQLException {
        Set<String> held = new HashSet<>();
        Control config = control(c);
        if (config == null) return held;
        for (Recipe recipe : RECIPES) {
            Raw small = catalog.get(recipe.small()), block = catalog.get(recipe.block());
            State smallState = states.get(recipe.small()), blockState = states.get(recipe.block());
            if (small == null || block == null || smallState == null || blockState == null) continue;
            // Direction 0 buys nine small items and sells one block; direction 1 buys one block
            // and sells nine small items.
            for (int direction = 0; direction < 2; direction++) {
                Raw source = direction == 0 ? small : block;
                Raw destination = direction == 0 ? block : small;
                State sourceState = direction == 0 ? smallState : blockState;
                State destinationState = direction == 0 ? blockState : smallState;
                int buyPerCraft = direction == 0 ? 9 : 1;
                int sellPerCraft = direction == 0 ? 1 : 9;
                // A direction needs the source buyable and the destination sellable.
                if (!source.buy() || !destination.sell()) continue;
                int crafts = (int) Math.min(64, source.stock() / buyPerCraft);
                if (crafts <= 0) continue;
                try {
                    Proposal sourceProposal = proposals.get(source.id());
                    Proposal destProposal = proposals.get(destination.id());
                    double sourceM = sourceProposal == null ? sourceState.m() : sourceProposal.next();
                    double destM = destProposal == null ? destinationState.m() : destProposal.next();
                    // In publication mode, only directions touched by a changed multiplier are
                    // checked.
                    if (!legacyBaseline && sourceM == sourceState.m() && destM == destinationState.m())
                        continue;
                    Price beforeBuy = quote(sourceState, sourceState.m());
                    Price beforeSell = quote(destinationState, destinationState.m());
                    Price afterBuy = quote(sourceState, sourceM);
                    Price afterSell = quote(destinationState, destM);
                    int maxSell = crafts * sellPerCraft;
                    // Net proceeds for every sell quantity up to maxSell, after tax and with the
                    // best batch split.
                    long[] afterGross = postedGross(afterSell.sell(), maxSell);
                    long[] afterNet = bestNet(maxSell, config.tax(), (start, n) -> afterGross[n]);
                    long[] beforeNet;
                    // Activation baseline: legacy sales follow the stock curve, with the i-th unit
                    // priced at stock+i. A batch's gross therefore depends on where it starts and
                    // is read from prefix sums.
                    if (legacyBaseline) {
                        long base = PriceIndex.apply(destination.base(), PriceIndex.currentSell(c));
                        long[] prefix = new long[maxSell + 1];
                        for (int i = 0; i < maxSell; i++)
                            prefix[i + 1] = Math.addExact(prefix[i], MarketMath.sellUnit(base,
                                    Math.addExact(destination.stock(), i), destination.target()));
                        beforeNet = bestNet(maxSell, config.tax(), (start, n) -> prefix[start + n] - prefix[start]);
                    } else {
                        long[] beforeGross = postedGross(beforeSell.sell(), maxSell);
                        beforeNet = bestNet(maxSell, config.tax(), (start, n) -> beforeGross[n]);
                    }
                    boolean worse = false;
                    long reportedBefore = 0, reportedAfter = 0;
                    int reportedCrafts = 0;
                    for (int craft = 1; craft <= crafts; craft++) {
                        int buy = craft * buyPerCraft, sell = craft * sellPerCraft;
                        // Baseline cost comes from the stock curve in activation mode and from
                        // posted units otherwise; the neutral cost is the same calculation without
                        // the price index.
                        long oldCost = legacyBaseline
                                ? MarketMath.buyTotal(PriceIndex.apply(source.base(), PriceIndex.current(c)),
                                source.stock(), source.target(), buy)
                                : Math.multiplyExact(beforeBuy.buy().longValueExact(), buy);
                        long oldNeutral = legacyBaseline
                                ? MarketMath.buyTotal(source.base(), source.stock(), source.target(), buy)
                                : Math.multiplyExact(beforeBuy.neutralBuy().longValueExact(), buy);
                        Profit before = profits(oldCost, oldNeutral, beforeNet[sell], config);
                        Profit after = profits(Math.multiplyExact(afterBuy.buy().longValueExact(), buy),
                                Math.multiplyExact(afterBuy.neutralBuy().longValueExact(), buy),
                                afterNet[sell], config);
                        // Worse means a positive profit appears or an existing one grows. The
                        // first such craft count is reported, and the scan stops.
                        if (after.regular() > Math.max(0, before.regular())
                                || after.discounted() > Math.max(0, before.discounted())) {
                            worse = true; reportedBefore = before.worst();
                            reportedAfter = after.worst(); reportedCrafts = craft;
                            break;
                        }
                        // Otherwise the craft count with the highest profit is kept for the
                        // diagnostic row.
                        if (reportedCrafts == 0 || Math.max(before.worst(), after.worst())
                                > Math.max(reportedBefore, reportedAfter)) {
                            reportedBefore = before.worst(); reportedAfter = after.worst();
                            reportedCrafts = craft;
                        }
                    }
                    if (worse) {
                        held.add(source.id());
                        held.add(destination.id());
                    }
                    diagnostic(c, now, phase, recipe.name(), source.id() + "->" + destination.id(),
                            reportedBefore, reportedAfter, worse,
                            "crafts=" + reportedCrafts + ",checked=" + crafts + ",tax=" + config.tax()
                            + ",discount_cap=" + config.discount());
                } catch (ArithmeticException | IllegalArgumentException e) {
                    // Any overflow or unquotable price holds both items and is logged with the
                    // exception message.
                    held.add(source.id()); held.add(destination.id());
                    diagnostic(c, now, phase, recipe.name(), source.id() + "->" + destination.id(),
                            0, 0, true, "견적 범위 초과: " + e.getMessage());
                }
            }
        }
        return held;
    }

    /**
     * The discount applies only when newbie discounts are enabled and cost exceeds the neutral
     * cost, and it is capped by the daily amount. Cost 150, neutral 125 and cap 10 give a discount
     * of 10, so the discounted profit is net minus 140.
     */
    private static Profit profits(long cost, long neutral, long net, Control config) {
        long discount = config.newbie() && cost > neutral
                ? Math.min(cost - neutral, config.discount()) : 0;
        return new Profit(Math.subtractExact(net, cost), Math.subtractExact(net, cost - discount));
    }

    /**
     * Dynamic programme over sell quantity: best[end] is the highest net from selling end units in
     * consecutive batches, each taxed separately with Math.round. Splitting can beat one batch. At
     * price 10 and tax 0.04, two single sales net 10 each (round(0.4)=0), while one sale of 2 nets
     * 20-round(0.8)=19, so best[2]=20.
     */
    private static long[] bestNet(int qty, double tax, Gross gross) {
        long[] best = new long[qty + 1];
        for (int end = 1; end <= qty; end++)
            for (int start = 0; start < end; start++) {
                long amount = gross.value(start, end - start);
                long net = Math.subtractExact(amount, Math.round(amount * tax));
                best[end] = Math.max(best[end], Math.addExact(best[start], net));
            }
        return best;
    }

    /**
     * Fixed-price gross, gross[i]=unit*i; multiplyExact makes overflow throw.
     */
    private static long[] postedGross(BigDecimal price, int qty) {
        long[] gross = new long[qty + 1];
        long unit = price.longValueExact();
        for (int i = 1; i <= qty; i++) gross[i] = Math.multiplyExact(unit, i);
        return gross;
    }

    /**
     * Appends one diagnostic row holding the reported baseline and candidate profits.
     */
    private static void diagnostic(Connection c, long now, String phase, String recipe,
                                   String direction, long before, long after, boolean held,
                                   String detail) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO market_published_diagnostic(at,phase,recipe,direction,baseline_profit," +
                        "candidate_profit,held,detail)\nVALUES(?,?,?,?,?,?,?,?)\n")) {
            ps.setLong(1, now); ps.setString(2, phase); ps.setString(3, recipe);
            ps.setString(4, direction); ps.setLong(5, before); ps.setLong(6, after);
            ps.setInt(7, held ? 1 : 0); ps.setString(8, detail);
            ps.executeUpdate();
        }
    }
    /**
     * Converts anchors to whole units at multiplier m: buy and neutral round up, sell rounds down,
     * each to at least 1. Anchors 125/80/125 at m 1.013 give buy ceil(126.625)=127, sell
     * floor(81.04)=81 and neutral 127. Throws if m is not finite and positive, or if buy would
     * fall below sell.
     */
    private static Price quote(State state, double multiplier) {
        if (!Double.isFinite(multiplier) || multiplier <= 0)
            throw new IllegalArgumentException("시장 배율 범위 오류");
        // BigDecimal.valueOf uses the double's canonical decimal string, so 1.013 multiplies as
        // exactly 1.013.
        BigDecimal m = BigDecimal.valueOf(multiplier);
        BigDecimal buy = roundedUnit(state.buy().multiply(m), RoundingMode.CEILING);
        BigDecimal sell = roundedUnit(state.sell().multiply(m), RoundingMode.FLOOR);
        BigDecimal neutral = roundedUnit(state.neutral().multiply(m), RoundingMode.CEILING);
        if (buy.compareTo(sell) < 0)
            throw new IllegalArgumentException("매수 가격이 매도 가격보다 낮습니다");
        return new Price(state.version(), buy, sell, neutral);
    }

    /**
     * Rounds to a whole unit with the given mode and raises anything below 1 to 1; a unit above
     * Long.MAX_VALUE throws.
     */
    private static BigDecimal roundedUnit(BigDecimal value, RoundingMode rounding) {
        BigDecimal unit = value.setScale(0, rounding).max(BigDecimal.ONE);
        if (unit.compareTo(MAX_PRICE) > 0) throw new ArithmeticException("시장 단가 범위 오류");
        return unit;
    }

    /**
     * Anchors are stored at 12 decimal places. A zero, negative or over-range result throws, so
     * catalogState rejects base prices that are not positive.
     */
    private static BigDecimal exact(BigDecimal value) {
        BigDecimal result = value.setScale(12, RoundingMode.HALF_UP);
        if (result.signum() <= 0 || result.compareTo(MAX_PRICE) > 0)
            throw new ArithmeticException("시장 단가 범위 오류");
        return result;
    }

    /**
     * Anchors taken from the stock curve: buy and sell units at the indexed base for the current
     * stock and target, and neutral from the unindexed base. m and reference start at 1.0. The
     * quote call only checks that the anchors can be quoted, and throws otherwise.
     */
    private static State legacyState(Raw raw, long model, long version, long h, long now,
                                     int buyIndex, int sellIndex) {
        long buyBase = PriceIndex.apply(raw.base(), buyIndex);
        long sellBase = PriceIndex.apply(raw.base(), sellIndex);
        State state = new State(raw.id(), model, version,
                BigDecimal.valueOf(MarketMath.buyUnit(buyBase, raw.stock(), raw.target())),
                BigDecimal.valueOf(MarketMath.sellUnit(sellBase, raw.stock(), raw.target())),
                BigDecimal.valueOf(MarketMath.buyUnit(raw.base(), raw.stock(), raw.target())),
                1.0, 1.0, raw.buy(), raw.sell(), h, now);
        quote(state, 1.0);
        return state;
    }

    /**
     * Margin-based anchors at 125% and 80% of the base price, with m and reference at 1.0;
     * quote(state, 1.0) rejects anchors that cannot be quoted.
     */
    private static State catalogState(Raw raw, long model, long version, long h, long now) {
        BigDecimal base = BigDecimal.valueOf(raw.base());
        State state = new State(raw.id(), model, version,
                exact(base.multiply(BUY_MARGIN)), exact(base.multiply(SELL_MARGIN)),
                exact(base.multiply(BUY_MARGIN)), 1.0, 1.0, raw.buy(), raw.sell(), h, now);
        quote(state, 1.0);
        return state;
    }
    /**
     * Epoch hour of a millisecond timestamp.
     */
    private static long hour(long now) { return Math.floorDiv(now, HOUR); }
    /**
     * Basis points to a fraction: 10000 gives 1.0 and 500 gives 0.05.
     */
    private static double ratio(int bps) { return bps / 10_000.0; }
    /**
     * If min exceeded max, the result would be min.
     */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Sorts the caller's list in place. An even count averages the middle pair as summed halves,
     * so large values cannot overflow: [1,2,3,4] gives 1+1.5=2.5.
     */
    private static double median(List<Double> values) {
        values.sort(Double::compare);
        int middle = values.size() / 2;
        return values.size() % 2 == 1 ? values.get(middle)
                : values.get(middle - 1) / 2 + values.get(middle) / 2;
    }

    /**
     * Creates the singleton control row with boot_pending set, so the first tick after creation is
     * not continuous; an existing row is left untouched.
     */
    private static void ensureControl(Connection c) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT OR IGNORE INTO market_published_control(id,rotation_index,boot_pending) " +
                        "VALUES(1,?,1)")) {
            ps.setInt(1, 10_000); ps.executeUpdate();
        }
    }

    /**
     * lastHour and heartbeat come back as null for NULL columns; wasNull has to be checked right
     * after each getLong.
     */
    private static Control control(Connection c) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(
                "SELECT active,last_hour,heartbeat_at,boot_pending,active_players," +
                        "tax_rate,newbie_discount,newbie_enabled FROM market_published_control WHERE id=1")) {
            if (!rs.next()) return null;
            long h = rs.getLong(2); Long lastHour = rs.wasNull() ? null : h;
            long at = rs.getLong(3); Long heartbeat = rs.wasNull() ? null : at;
            return new Control(rs.getInt(1) != 0, lastHour, heartbeat, rs.getInt(4) != 0,
                    rs.getInt(5), rs.getDouble(6), rs.getLong(7), rs.getInt(8) != 0);
        }
    }

    /**
     * Only rows that Market.supportsItem accepts are returned, keyed by item id.
     */
    private static Map<String, Raw> catalog(Connection c) throws SQLException {
        Map<String, Raw> out = new HashMap<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(
                "SELECT item_id,base_price,stock,target_stock,buy_enabled,sell_enabled FROM market_items")) {
            while (rs.next()) {
                String id = rs.getString(1);
                if (Market.supportsItem(id))
                    out.put(id, new Raw(id, rs.getLong(2), rs.getLong(3), rs.getLong(4),
                            rs.getInt(5) != 0, rs.getInt(6) != 0));
            }
        }
        return out;
    }

    /**
     * Null for unsupported items or items without a catalog row.
     */
    private static Raw raw(Connection c, String id) throws SQLException {
        if (!Market.supportsItem(id)) return null;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT base_price,stock,target_stock,buy_enabled,sell_enabled FROM market_items WHERE item_id=?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Raw(id, rs.getLong(1), rs.getLong(2), rs.getLong(3),
                        rs.getInt(4) != 0, rs.getInt(5) != 0) : null;
            }
        }
    }

    /**
     * All stored states of supported items, keyed by item id.
     */
    private static Map<String, State> states(Connection c) throws SQLException {
        Map<String, State> out = new HashMap<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(
                "SELECT item_id,model_version,price_version,buy_anchor,sell_anchor,neutral_anchor," +
                        "multiplier,reference,buy_enabled,sell_enabled,model_started_hour,published_at " +
                        "FROM market_published_state")) {
            while (rs.next()) if (Market.supportsItem(rs.getString(1))) {
                State state = stateRow(rs);
                out.put(state.id(), state);
            }
        }
        return out;
    }

    /**
     * Null for unsupported items or items without state.
     */
    private static State state(Connection c, String id) throws SQLException {
        if (!Market.supportsItem(id)) return null;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT item_id,model_version,price_version,buy_anchor,sell_anchor,neutral_anchor," +
                        "multiplier,reference,buy_enabled,sell_enabled,model_started_hour,published_at " +
                        "FROM market_published_state WHERE item_id=?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? stateRow(rs) : null; }
        }
    }

    /**
     * Anchors are read as text and parsed to BigDecimal, so the plain-string digits written by
     * bindState come back exactly.
     */
    private static State stateRow(ResultSet rs) throws SQLException {
        return new State(rs.getString(1), rs.getLong(2), rs.getLong(3),
                new BigDecimal(rs.getString(4)), new BigDecimal(rs.getString(5)),
                new BigDecimal(rs.getString(6)), rs.getDouble(7), rs.getDouble(8),
                rs.getInt(9) != 0, rs.getInt(10) != 0, rs.getLong(11), rs.getLong(12));
    }

    /**
     * Plain insert; an item that already has a state row conflicts on item_id.
     */
    private static void insertState(Connection c, State state) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO market_published_state(item_id,model_version,price_version,buy_anchor," +
                        "sell_anchor,neutral_anchor,multiplier,reference,buy_enabled,sell_enabled," +
                        "model_started_hour,published_at,model_started_at) " +
                        "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            bindState(ps, state); ps.executeUpdate();
        }
    }

    /**
     * Upsert by item. Every column takes the new state's value except model_started_at, which
     * changes only when the model number differs, so publications within a model keep the model's
     * start time.
     */
    private static void saveState(Connection c, State state) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO market_published_state(item_id,model_version,price_version,buy_anchor," +
                        "sell_anchor,neutral_anchor,\n    multiplier,reference,buy_enabled,sell_enabled," +
                        "model_started_hour,published_at,model_started_at) " +
                        "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)\n" +
                        "ON CONFLICT(item_id) DO UPDATE SET\n" +
                        "    model_started_at=CASE WHEN market_published_state.model_version<>excluded.model_version\n" +
                        "        THEN excluded.model_started_at ELSE market_published_state.model_started_at END,\n" +
                        "    model_version=excluded.model_version,price_version=excluded.price_version,\n" +
                        "    buy_anchor=excluded.buy_anchor,sell_anchor=excluded.sell_anchor," +
                        "neutral_anchor=excluded.neutral_anchor,\n" +
                        "    multiplier=excluded.multiplier,reference=excluded.reference," +
                        "buy_enabled=excluded.buy_enabled,\n" +
                        "    sell_enabled=excluded.sell_enabled,model_started_hour=excluded.model_started_hour,\n" +
                        "    published_at=excluded.published_at\n")) {
            bindState(ps, state); ps.executeUpdate();
        }
    }

    /**
     * publishedAt fills both published_at and model_started_at; saveState keeps the latter only on
     * insert or a model change.
     */
    private static void bindState(PreparedStatement ps, State state) throws SQLException {
        ps.setString(1, state.id()); ps.setLong(2, state.model()); ps.setLong(3, state.version());
        ps.setString(4, state.buy().toPlainString()); ps.setString(5, state.sell().toPlainString());
        ps.setString(6, state.neutral().toPlainString());
        ps.setDouble(7, state.m()); ps.setDouble(8, state.reference());
        ps.setInt(9, state.buyEnabled() ? 1 : 0); ps.setInt(10, state.sellEnabled() ? 1 : 0);
        ps.setLong(11, state.started()); ps.setLong(12, state.publishedAt());
        ps.setLong(13, state.publishedAt());
    }

    /**
     * Marks open buckets invalid: all items when id is null, otherwise only that item.
     */
    private static void invalidateOpen(Connection c, String id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE market_published_bucket SET valid=0 WHERE completed=0"
                        + (id == null ? "" : " AND item_id=?"))) {
            if (id != null) ps.setString(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Used when the clock is behind the last heartbeat. Open buckets are invalidated, boot_pending
     * is set so the next tick is not continuous, and minute flows at or after the heartbeat's
     * minute are deleted.
     */
    private static void markDiscontinuous(Connection c, long lastObserved) throws SQLException {
        invalidateOpen(c, null);
        try (Statement s = c.createStatement()) {
            s.executeUpdate("UPDATE market_published_control SET boot_pending=1 WHERE id=1");
        }
        try (PreparedStatement ps = c.prepareStatement(
                "DELETE FROM market_published_minute_flow WHERE minute>=?")) {
            ps.setLong(1, Math.floorDiv(lastObserved, MINUTE));
            ps.executeUpdate();
        }
    }

    /**
     * Closes every still-open bucket up to and including through as invalid, with reason OUTAGE.
     */
    private static void closeInvalid(Connection c, long through) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE market_published_bucket SET completed=1,valid=0,reason='OUTAGE' " +
                        "WHERE completed=0 AND hour<=?")) {
            ps.setLong(1, through); ps.executeUpdate();
        }
    }

    /**
     * Ceiling of value*bps/10000 without overflowing the product: 12345 at 500 bps gives
     * 500+118=618, since 617.25 rounds up.
     */
    private static long shareCeiling(long value, int bps) {
        return value / 10_000 * bps + (value % 10_000 * bps + 9_999) / 10_000;
    }

    /**
     * Cap and depth scale come from the target stock, each at least minimumDepth. Depth grows with
     * players per playersPerDepth but never drops below scale. With defaults and target 1000: cap
     * 50 and scale 100, so 12 players give q 240 and 3 players give 100. A negative target counts
     * as 0.
     */
    private static void createBucket(Connection c, State state, Raw raw, long h, int players,
                                     boolean valid, boolean minutePolicyReady, Policy policy)
            throws SQLException {
        long target = Math.max(0, raw.target());
        long cap = Math.max(policy.minimumDepth(), shareCeiling(target, policy.playerCapBps()));
        long scale = Math.max(policy.minimumDepth(), shareCeiling(target, policy.depthBps()));
        double q = scale * Math.max(1.0, players / (double) policy.playersPerDepth());
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT OR IGNORE INTO market_published_bucket(item_id,model_version,hour,cap,q," +
                        "valid,traded_m,price_version,minute_policy_ready)\n" +
                        "VALUES(?,?,?,?,?,?,?,?,?)\n")) {
            ps.setString(1, state.id()); ps.setLong(2, state.model()); ps.setLong(3, h);
            ps.setLong(4, cap); ps.setDouble(5, q);
            ps.setInt(6, valid ? 1 : 0); ps.setDouble(7, state.m()); ps.setLong(8, state.version());
            ps.setInt(9, minutePolicyReady ? 1 : 0);
            ps.executeUpdate();
        }
    }

    /**
     * Null when no bucket exists for this item, model and hour.
     */
    private static Bucket bucket(Connection c, State state, long h) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT cap,q,valid,completed,buy_qty,sell_qty,buy_effective,sell_effective,traded_m," +
                        "minute_policy_ready\nFROM market_published_bucket WHERE item_id=? AND model_version=? AND hour=?\n")) {
            ps.setString(1, state.id()); ps.setLong(2, state.model()); ps.setLong(3, h);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Bucket(h, rs.getLong(1), rs.getDouble(2),
                        rs.getInt(3) != 0, rs.getInt(4) != 0, rs.getLong(5), rs.getLong(6),
                        rs.getLong(7), rs.getLong(8), rs.getDouble(9), rs.getInt(10) != 0) : null;
            }
        }
    }

    /**
     * Tuning for publication and reference updates; values ending in Bps are basis points, where
     * 10000 means 1.0. Only minutes, stepBps and movementBps are range-checked.
     */
    public record Policy(int minutes, int stepBps, int movementHours, int movementBps,
                         int priorHours, int currentWeightBps, int deadbandBps, int responseBps,
                         int oneWayDays, int oneWayMinDays, int referenceDays, int referenceMinDays,
                         int referenceMinHours, int referenceMinPlayers, int referenceWeightBps,
                         int referenceStepBps, int minMultiplierBps, int maxMultiplierBps,
                         int playerCapBps, int depthBps, int minimumDepth, int playersPerDepth) {
        public Policy {
            if (minutes < 1 || minutes > 1440)
                throw new IllegalArgumentException("publication interval");
            if (stepBps < 0 || stepBps > 3_000) throw new IllegalArgumentException("publication step");
            if (movementBps < 0 || movementBps > 1_000_000)
                throw new IllegalArgumentException("publication movement");
        }
    }

    /**
     * Defaults: hourly windows, a 30% unit step, 3% total movement per 24 hours, 6 prior hours at
     * 40% current weight, a 5% deadband and 1% response. The one-way baseline spans 14 days and
     * needs 7. The reference spans 7 days and needs 3 valid days with 2 traded hours and 2
     * players, moving at 15% weight with a 1% step. The multiplier band is 0.25 to 4.0 around
     * reference, with a 5% player cap, 10% depth, minimum depth 16 and one depth unit per 5
     * players.
     */
    public static final Policy DEFAULT_POLICY = new Policy(
            60, 3_000, 24, 300,
            6, 4_000, 500, 100,
            14, 7, 7, 3, 2, 2, 1_500,
            100, 2_500, 40_000, 500,
            1_000, 16, 5);
}
