/*
 * Keeps a market price index in basis points, where 10000 means 1.0, together with its target, a
 * ledger cursor, a wallet snapshot and derived statistics, all stored as Kv entries on the given
 * connection. update reads the previous snapshot and cursor, stores fresh ones, and compares
 * wallet balances of players present in both snapshots after removing net flows under excluded
 * ledger reasons. The resulting growth moves the target, and the index steps toward the target
 * within maxStepBps. beginObserved clears the cursor and snapshot, so the next update only records
 * a baseline and reports zero growth; rebase records a new baseline without touching the index.
 * apply and sellIndex turn the stored index into scaled prices.
 */
package kr.zallenex.core.market;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.zallenex.core.db.Kv;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;

/** 물가지수(bps 단위). 1만 bps가 기준이다. */
public final class PriceIndex {
    /**
     * All ratio arithmetic in this class divides by ONE, so a bps value of ONE is a factor of 1.0.
     */
    public static final int ONE = 10_000; // bps 단위 1.0

    private static final String KEY = "market.price_index_bps";
    private static final String TARGET = "market.price_index_target_bps";
    /**
     * Holds the encoded player-to-balance map, and SNAPSHOT_KIND records that it was taken from
     * wallets. update only compares against a snapshot whose kind equals KIND.
     */
    private static final String SNAPSHOT = "market.index_snapshot";
    private static final String SNAPSHOT_KIND = "market.index_snapshot_kind";
    private static final String KIND = "wallet";
    private static final String SELL_PASS = "market.index_sell_passthrough_bps";
    private static final String STAT_ACTIVE = "market.index_active";
    private static final String STAT_PER_CAPITA = "market.index_per_capita";
    private static final String STAT_PER_CAPITA_TOTAL = "market.index_per_capita_total";
    public static final String STAT_GROWTH = "market.index_growth_bps";

    public record Policy(int passthroughBps, int minBps, int maxBps, int maxStepBps, Set<String> excluded,
            long floorPerPlayer, long activeMs, int capMedianX, int sellPassthroughBps) {
        /**
         * The compact constructor rejects out-of-range settings. minBps must be at least 1 and
         * maxBps at least minBps, which keeps clamp's range non-empty and positive.
         */
        public Policy {
            if (passthroughBps < 0 || minBps < 1 || maxBps < minBps || maxStepBps < 0 || floorPerPlayer < 0
                    || activeMs < 0 || capMedianX < 0 || sellPassthroughBps < 0) {
                throw new IllegalArgumentException("물가 지수 설정 범위 오류");
            }
            excluded = Set.copyOf(excluded);
        }

        /** maxStepBps를 24로 나눠(올림) 시간당 갱신용 정책을 만든다. */
        public Policy hourly() {
            // Uses ceiling division, so 24 hourly steps are never smaller than one daily step: 500
            // gives (500+23)/24 = 21, and 21*24 = 504.
            return new Policy(passthroughBps, minBps, maxBps, (maxStepBps + 23) / 24, excluded, floorPerPlayer,
                    activeMs, capMedianX, sellPassthroughBps);
        }
    }

    /**
     * growthBps is the measured change, compared is the number of players present in both
     * snapshots, and stock is the circulating money at update time.
     */
    public record Update(int before, int after, int target, int growthBps, int compared, long perCapita, long stock) {}

    public static int current(Connection c) throws SQLException {
        // Defaults to ONE when nothing has been stored yet.
        return (int) Kv.getLong(c, KEY, ONE);
    }

    /** 지수와 그 목표를 함께 설정한다. */
    public static void set(Connection c, int bps) throws SQLException {
        // Writing the target too keeps the next update from pulling the index back toward an older
        // target.
        Kv.setLong(c, KEY, bps);
        Kv.setLong(c, TARGET, bps);
    }

    public static int target(Connection c) throws SQLException {
        // With no stored target, the current index acts as the target.
        return (int) Kv.getLong(c, TARGET, current(c));
    }

    /** 관측 모드를 시작한다. 현재 지수를 목표로 고정하고 원장 커서, 스냅샷, 성장률을 초기화한다. */
    public static void beginObserved(Connection c) throws SQLException {
        set(c, current(c));
        // A cursor of -1 means no baseline, so update skips the excluded-flow query and leaves
        // growth at 0.
        Kv.setLong(c, CURSOR, -1);
        // Clearing the kind makes update ignore the old snapshot on its next run.
        Kv.setString(c, SNAPSHOT, "");
        Kv.setString(c, SNAPSHOT_KIND, "");
        Kv.setLong(c, STAT_GROWTH, 0);
    }

    /** 매도 지수: 1만 bps를 넘는 부분에만 sellPassthroughBps(최대 1만) 비율을 적용한다. */
    public static int sellIndex(int bps, int sellPassthroughBps) {
        // Index values at or below 1.0 pass through unchanged, so only surcharges are damped.
        if (bps <= ONE) return bps;
        // Example: bps 12000 with passthrough 5000 gives d = 2000*5000/10000 = 1000, so the result
        // is 11000. A passthrough above ONE is treated as ONE.
        long d = (long) (bps - ONE) * Math.min(ONE, sellPassthroughBps) / ONE;
        // 10000 + d <= bps guaranteed, so the cast is safe.
        return (int) (ONE + d);
    }

    /** 현재 지수와 저장된 매도 전가율로 매도 지수를 계산한다. */
    public static int currentSell(Connection c) throws SQLException {
        // SELL_PASS is written by update, so the sell index uses the passthrough from the last
        // update, or full passthrough before any update.
        return sellIndex(current(c), (int) Kv.getLong(c, SELL_PASS, ONE));
    }

    public record Stats(int index, int target, int sellIndex, int active, long perCapita, long perCapitaTotal) {}

    /** 지수, 목표, 매도 지수와 마지막 갱신 때 저장된 통계를 읽는다. */
    public static Stats stats(Connection c) throws SQLException {
        // The counts and per-capita figures are whatever the last update, rebase or updateHoldings
        // stored, or 0 if none ran.
        return new Stats(current(c), target(c), currentSell(c),
                (int) Kv.getLong(c, STAT_ACTIVE, 0),
                Kv.getLong(c, STAT_PER_CAPITA, 0),
                Kv.getLong(c, STAT_PER_CAPITA_TOTAL, 0));
    }

    /** base에 지수를 곱한다(반올림, 최소 1). */
    public static long apply(long base, int index) {
        // Rounds half up by adding ONE/2 before dividing: base 150 at index 10500 gives
        // (1575000+5000)/10000 = 158. longValueExact throws if the product does not fit in a long.
        return Math.max(1, BigInteger.valueOf(base)
                .multiply(BigInteger.valueOf(index))
                .add(BigInteger.valueOf(ONE / 2L))
                .divide(BigInteger.valueOf(ONE))
                .longValueExact());
    }

    /** 유통 통화량: MINT 계정의 발행액에서 국고 잔액을 뺀 값(최소 0). */
    public static long circulating(Connection c) throws SQLException {
        // The code treats the MINT balance as the negative of the total issued, so negating it
        // gives the issued amount.
        long issued = -Accounts.balance(c, Accounts.system(c, AccountType.MINT));
        long treasury = Accounts.balance(c, Accounts.system(c, AccountType.TREASURY));
        return Math.max(0, issued - treasury);
    }

    static long maxLedgerId(Connection c) throws SQLException {
        // Gives the highest ledger id, or 0 for an empty ledger. Used as the inclusive upper bound
        // of the next flow window.
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(id), 0) FROM ledger")) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    /** 최근 접속한 플레이어별 지갑(PLAYER 계정) 잔액 합계. */
    static Map<String, Long> holdings(Connection c, long since) throws SQLException {
        // Counts wallet (PLAYER) accounts only. Savings are left out of the growth comparison.
        return holdings(c, since, "'PLAYER'");
    }

    /** 최근 접속한 플레이어별로 주어진 계정 종류의 잔액을 합산한다. */
    private static Map<String, Long> holdings(Connection c, long since, String types) throws SQLException { // since = last_seen 컷오프
        Map<String, Long> m = new HashMap<>();
        // LEFT JOIN keeps active players without matching accounts, with a balance of 0. The types
        // string is placed into the SQL text, and callers here pass fixed literals.
        try (var ps = c.prepareStatement("""
                SELECT p.uuid, COALESCE(SUM(a.balance), 0) FROM players p
                LEFT JOIN accounts a ON a.owner_id = p.uuid AND a.owner_type IN (""" + types + """
                )
                WHERE p.last_seen >= ? GROUP BY p.uuid""")) {
            ps.setLong(1, since);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) m.put(rs.getString(1), rs.getLong(2));
            }
        }
        return m;
    }

    /** 제외 사유(reason)에 해당하는 원장 이동을 플레이어별 순유입으로 합산한다. */
    static Map<String, Long> excludedFlows(Connection c, long afterId, long uptoId, Set<String> excluded)
            throws SQLException {
        Map<String, Long> m = new HashMap<>();
        // With no excluded reasons there is nothing to subtract, so the ledger query is skipped.
        if (excluded.isEmpty()) return m;
        // Scans ledger rows with afterId < id <= uptoId and filters reasons in Java, not in SQL.
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT l.amount, l.reason, fa.owner_type, fa.owner_id, ta.owner_type, ta.owner_id FROM ledger l
                JOIN accounts fa ON fa.id = l.from_account JOIN accounts ta ON ta.id = l.to_account
                WHERE l.id > ? AND l.id <= ?""")) {
            ps.setLong(1, afterId);
            ps.setLong(2, uptoId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (!excluded.contains(rs.getString(2))) continue;
                    long amt = rs.getLong(1);
                    // A PLAYER-owned sender gets -amt and a PLAYER-owned receiver gets +amt. An
                    // excluded 100 moved from A to B records A -100 and B +100.
                    if (personal(rs.getString(3))) m.merge(rs.getString(4), -amt, Long::sum);
                    if (personal(rs.getString(5))) m.merge(rs.getString(6), amt, Long::sum);
                }
            }
        }
        return m;
    }

    private static boolean personal(String ownerType) {
        return AccountType.PLAYER.name().equals(ownerType);
    }

    static long median(List<Long> values) {
        if (values.isEmpty()) return 0;
        List<Long> s = new ArrayList<>(values);
        Collections.sort(s);
        int n = s.size();
        // For an even count the two middle values are averaged with integer division: [1,2,3,4]
        // gives (2+3)/2 = 2.
        return n % 2 == 1 ? s.get(n / 2) : (s.get(n / 2 - 1) + s.get(n / 2)) / 2;
    }

    /** 각 값을 0 이상, 중앙값×capMedianX(최소 floor) 이하로 잘라 더한다. capMedianX가 0이면 상한 없음. */
    static long cappedSum(List<Long> values, int capMedianX, long floor) {
        // The cap is median*capMedianX, saturated at Long.MAX_VALUE and raised to at least floor.
        // Example: [10,20,1000] with capMedianX 3 and floor 0 gives cap 60 and sum 10+20+60 = 90.
        long cap = capMedianX <= 0 ? Long.MAX_VALUE
                : Math.max(floor, BigInteger.valueOf(median(values))
                        .multiply(BigInteger.valueOf(capMedianX))
                        .min(BigInteger.valueOf(Long.MAX_VALUE))
                        .longValue());
        long sum = 0;
        for (long v : values) {
            // Negative balances count as 0. addExact throws on overflow rather than wrapping.
            sum = Math.addExact(sum, Math.max(0, Math.min(v, cap)));
        }
        return sum;
    }

    /** 스냅샷 형식: "uuid=잔액;" 반복. */
    static String encode(Map<String, Long> m) {
        StringBuilder sb = new StringBuilder();
        // Entry order follows HashMap iteration. decode rebuilds a map, so the order does not
        // matter.
        m.forEach((k, v) -> sb.append(k).append('=').append(v).append(';'));
        return sb.toString();
    }

    static Map<String, Long> decode(String s) {
        Map<String, Long> m = new HashMap<>();
        if (s == null) return m;
        for (String part : s.split(";")) {
            int i = part.indexOf('=');
            // Parts without an '=' after at least one key character are skipped. A malformed
            // number makes Long.parseLong throw NumberFormatException.
            if (i > 0) m.put(part.substring(0, i), Long.parseLong(part.substring(i + 1)));
        }
        return m;
    }

    private static int clamp(long v, Policy p) {
        // The cast cannot overflow, because the value is already bounded by the int maxBps.
        return (int) Math.max(p.minBps(), Math.min(p.maxBps(), v));
    }

    /** 현재 지갑 보유로 스냅샷과 원장 커서를 다시 잡고 통계를 갱신한다. 지수는 바꾸지 않는다. */
    public static void rebase(Connection c, Policy p, long now) throws SQLException {
        // Marks the snapshot as wallet-based and moves the cursor to the current ledger end, so
        // the next update measures growth from this moment.
        Kv.setString(c, SNAPSHOT_KIND, KIND);
        Map<String, Long> nowHold = holdings(c, now - p.activeMs());
        Kv.setLong(c, CURSOR, maxLedgerId(c));
        Kv.setString(c, SNAPSHOT, encode(nowHold));
        updateHoldings(c, p, now, nowHold);
    }

    /** 활동 인원과 1인당 보유 통계만 갱신한다. */
    public static void updateHoldings(Connection c, Policy p, long now) throws SQLException {
        updateHoldings(c, p, now, holdings(c, now - p.activeMs()));
    }

    private static void updateHoldings(Connection c, Policy p, long now, Map<String, Long> nowHold)
            throws SQLException {
        long allNow = cappedSum(new ArrayList<>(nowHold.values()), p.capMedianX(), p.floorPerPlayer());
        Kv.setLong(c, STAT_ACTIVE, nowHold.size());
        // Per-capita is the capped sum divided by the number of active players, or 0 when there
        // are none.
        Kv.setLong(c, STAT_PER_CAPITA, nowHold.isEmpty() ? 0 : allNow / nowHold.size());
        // The total variant adds SAVINGS accounts to wallets for the same active players.
        Map<String, Long> total = holdings(c, now - p.activeMs(), "'PLAYER','SAVINGS'");
        Kv.setLong(c, STAT_PER_CAPITA_TOTAL, total.isEmpty() ? 0
                : cappedSum(new ArrayList<>(total.values()), p.capMedianX(), p.floorPerPlayer()) / total.size());
    }

    /**
     * 지난 스냅샷 이후 양쪽 시점에 모두 있는 플레이어의 지갑 합계 변화율(제외 사유 이동 차감)을
     * 성장률로 삼아 목표를 옮기고, 지수는 maxStepBps 한도 안에서 목표 쪽으로 움직인다.
     */
    public static Update update(Connection c, Policy p, long now) throws SQLException {
        int before = current(c);
        int target = target(c);
        long upto = maxLedgerId(c);
        long cursor = Kv.getLong(c, CURSOR, -1);
        // 이전 스냅샷은 지갑 기준으로 저장된 경우에만 비교에 쓴다
        String prevRaw = KIND.equals(Kv.getString(c, SNAPSHOT_KIND, ""))
                ? Kv.getString(c, SNAPSHOT, null) : null;
        // prevRaw and cursor are read before this point, so overwriting the snapshot and cursor
        // here does not affect the comparison below.
        Kv.setString(c, SNAPSHOT_KIND, KIND);
        Map<String, Long> nowHold = holdings(c, now - p.activeMs());
        Kv.setLong(c, CURSOR, upto);
        Kv.setString(c, SNAPSHOT, encode(nowHold));
        // Stored here so currentSell follows the policy used by the latest update.
        Kv.setLong(c, SELL_PASS, p.sellPassthroughBps());
        Map<String, Long> prev = decode(prevRaw);
        // Without a cursor there is no window of flows to subtract.
        Map<String, Long> excl = cursor < 0 ? Map.of() : excludedFlows(c, cursor, upto, p.excluded());
        List<Long> wasList = new ArrayList<>();
        List<Long> isList = new ArrayList<>();
        // Only players present in both snapshots are compared. Their current balance has excluded
        // net inflows removed, so a 500 paid under an excluded reason does not count as growth.
        for (Map.Entry<String, Long> e : nowHold.entrySet()) {
            Long prevBal = prev.get(e.getKey());
            if (prevBal != null) {
                wasList.add(prevBal);
                isList.add(e.getValue() - excl.getOrDefault(e.getKey(), 0L));
            }
        }
        long allNow = cappedSum(new ArrayList<>(nowHold.values()), p.capMedianX(), p.floorPerPlayer());
        long perCapita = nowHold.isEmpty() ? 0 : allNow / nowHold.size();
        Kv.setLong(c, STAT_ACTIVE, nowHold.size());
        Kv.setLong(c, STAT_PER_CAPITA, perCapita);
        Map<String, Long> total = holdings(c, now - p.activeMs(), "'PLAYER','SAVINGS'");
        Kv.setLong(c, STAT_PER_CAPITA_TOTAL, total.isEmpty() ? 0
                : cappedSum(new ArrayList<>(total.values()), p.capMedianX(), p.floorPerPlayer()) / total.size());
        long stock = circulating(c);
        int growth = 0;
        // Growth stays 0 unless a wallet baseline exists and at least one player overlaps.
        if (cursor >= 0 && prevRaw != null && !wasList.isEmpty()) {
            // Adding floorPerPlayer per player to both sides damps growth on small balances. With
            // floor 1000, one player going from 0 to 100 gives (1100-1000)*10000/1000 = 1000 bps,
            // where a zero base would give no result.
            BigInteger floor = BigInteger.valueOf(p.floorPerPlayer()).multiply(BigInteger.valueOf(wasList.size()));
            BigInteger was = BigInteger.valueOf(cappedSum(wasList, p.capMedianX(), p.floorPerPlayer())).add(floor);
            BigInteger is = BigInteger.valueOf(cappedSum(isList, p.capMedianX(), p.floorPerPlayer())).add(floor);
            if (was.signum() > 0) {
                // BigInteger division truncates toward zero. The result is clamped to ±10000 bps
                // before intValue.
                growth = is.subtract(was).multiply(BigInteger.valueOf(ONE)).divide(was)
                        .max(BigInteger.valueOf(-ONE)).min(BigInteger.valueOf(ONE)).intValue();
            }
        }
        Kv.setLong(c, STAT_GROWTH, growth);
        // Example: growth 1000 with passthrough 5000 gives rate 500.
        long rate = (long) growth * p.passthroughBps() / ONE;
        // The target compounds on itself: target 10000 with rate 500 becomes 10500, then clamped
        // to [minBps, maxBps].
        int newTarget = clamp(target + target * rate / ONE, p);
        // The step is at least 1 bps: before 10000 with maxStepBps 21 allows 21, so a diff of 500
        // moves the index to 10021.
        long maxMove = Math.max(1, (long) before * p.maxStepBps() / ONE);
        long diff = newTarget - before;
        // maxStepBps 0 freezes the index, while the target still moves.
        int after = p.maxStepBps() == 0 ? before : clamp(before + Math.max(-maxMove, Math.min(maxMove, diff)), p);
        Kv.setLong(c, KEY, after);
        Kv.setLong(c, TARGET, newTarget);
        return new Update(before, after, newTarget, growth, wasList.size(), perCapita, stock);
    }

    /**
     * Ledger id up to which excluded flows have already been attributed. The next update reads
     * only rows after it.
     */
    private static final String CURSOR = "market.index_ledger_cursor";

    /**
     * Static methods only; no instances.
     */
    private PriceIndex() {}
}
