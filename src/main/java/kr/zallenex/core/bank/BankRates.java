/*
 * Keeps the bank's published rates in the key-value store and moves them on a fixed world-day
 * schedule. A Policy turns one reference rate into savings, loan and transfer-fee rates by fixed
 * ratios, so save and publishAt always write all four values together. review runs in one
 * transaction: the first call seeds base rates and the schedule, calls before the due day change
 * nothing, and a due call picks a direction from the price-index change or loan utilization, moves
 * the reference one step, reschedules and appends a history row. Manual publishing sets a rate
 * without moving the schedule, and history reads the appended rows back.
 */
package kr.zallenex.core.bank;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kr.zallenex.core.db.Kv;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.market.PriceIndex;
import kr.zallenex.core.market.PurchaseIndex;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;

/** Validated basis-point settings plus the deterministic rate-review policy. */
public record BankRates(int referenceBps, int savingsBps, int loanBps, int transferFeeBps) {
    /**
     * Basis points in 100%; used both as the upper bound for every rate and as the divisor for
     * ratios and utilization.
     */
    private static final int FULL_RATE = 10_000;
    private static final String NEXT_DAY = "bank.rates.next_day";
    private static final String REFERENCE = "bank.rates.reference";
    private static final String SAVINGS = "bank.rates.savings";
    private static final String LOAN = "bank.rates.loan";
    private static final String TRANSFER_FEE = "bank.rates.transfer_fee";
    private static final String LAST_INDEX = "bank.rates.last_index";

    /**
     * Returns -1 when no review has ever scheduled a due day.
     */
    public static long nextReviewDay(Connection connection) throws SQLException {
        return Kv.getLong(connection, NEXT_DAY, -1);
    }
    /**
     * When no review has stored an index yet, the current price index is returned, so a comparison
     * against it shows no change.
     */
    public static long lastReviewIndex(Connection connection) throws SQLException { return Kv.getLong(connection, LAST_INDEX, PriceIndex.current(connection)); }
    /** Bounded reference-rate review: loan utilization and the price index may move one global anchor. */
    public record Policy(int intervalDays, int targetBps, int neutralBandBps, int baseReferenceBps, int referenceStepBps,
                         int savingsRatioBps, int loanRatioBps, int transferFeeRatioBps, int minReferenceBps,
                         int maxReferenceBps, int inflationBandBps) {
        /**
         * Shorter form with no inflation trigger (band 0) and the reference free to move over the
         * whole 0 to 10,000 range.
         */
        public Policy(int intervalDays, int targetBps, int neutralBandBps, int baseReferenceBps,
                      int referenceStepBps, int savingsRatioBps, int loanRatioBps, int transferFeeRatioBps) {
            this(intervalDays, targetBps, neutralBandBps, baseReferenceBps, referenceStepBps,
                    savingsRatioBps, loanRatioBps, transferFeeRatioBps, 0, FULL_RATE, 0);
        }
        /**
         * Every basis-point setting must lie in 0 to 10,000, the interval must be at least one
         * day, and the reference bounds must be ordered.
         */
        public Policy {
            if (minReferenceBps < 0 || maxReferenceBps > FULL_RATE || minReferenceBps > maxReferenceBps || inflationBandBps < 0)
                throw new IllegalArgumentException("기준금리 범위 설정 오류");
            if (intervalDays < 1 || targetBps < 0 || targetBps > FULL_RATE || neutralBandBps < 0 || neutralBandBps > FULL_RATE
                    || baseReferenceBps < 0 || baseReferenceBps > FULL_RATE || referenceStepBps < 0 || referenceStepBps > FULL_RATE
                    || savingsRatioBps < 0 || savingsRatioBps > FULL_RATE || loanRatioBps < 0 || loanRatioBps > FULL_RATE
                    || transferFeeRatioBps < 0 || transferFeeRatioBps > FULL_RATE)
                throw new IllegalArgumentException("이율 공표 설정 범위 오류");
        }
        /**
         * Derives the three dependent rates from the reference by ratio with half-up rounding; for
         * example a reference of 333 with a 5,000 savings ratio gives 166.5, rounded to 167.
         */
        BankRates rates(int referenceBps) {
            return new BankRates(referenceBps, multiply(referenceBps, savingsRatioBps),
                    multiply(referenceBps, loanRatioBps), multiply(referenceBps, transferFeeRatioBps));
        }
    }

    /** Outcome of one scheduled review; {@code rates} are also the new durable state. */
    public record Review(BankRates rates, int utilizationBps, long nextDay, int inflationBps, String reason) {}

    /**
     * A stored reference below zero (the -1 default) means nothing has been saved yet, so the
     * policy's base rates are returned without writing them.
     */
    public static BankRates current(Connection connection, Policy policy) throws SQLException {
        int reference = (int) Kv.getLong(connection, REFERENCE, -1);
        if (reference < 0) return policy.rates(policy.baseReferenceBps());
        return new BankRates(reference, (int) Kv.getLong(connection, SAVINGS, 0),
                (int) Kv.getLong(connection, LOAN, 0), (int) Kv.getLong(connection, TRANSFER_FEE, 0));
    }

    /**
     * Produces a copy of the baseline rules with only the savings and loan rates replaced by these
     * published values.
     */
    public BankRules applyTo(BankRules baseline) { return withRates(baseline, savingsBps, loanBps); }

    /**
     * Uses the stored savings rate when one exists and the baseline's otherwise; the loan rate
     * always comes from the baseline.
     */
    static BankRules legacySavingsRules(Connection connection, BankRules baseline) throws SQLException {
        return withRates(baseline, (int) Kv.getLong(connection, SAVINGS, baseline.savingsRateBps()), baseline.loanRateBps());
    }

    private static BankRules withRates(BankRules baseline, int savings, int loan) {
        return new BankRules(savings, baseline.savingsDailyCap(), loan, baseline.loanToValueBps(),
                baseline.land(), baseline.termTicks(), baseline.graceTicks(), baseline.maxLoans(),
                baseline.maxChunksPerLoan(), baseline.creditLine());
    }

    /**
     * Moves a pending due day from one day count to another while keeping the days remaining; for
     * example due 105 with legacy day 100 and world day 20 becomes 25. Nothing is written when no
     * schedule exists.
     */
    static void migrateSchedule(Connection connection, long legacyDay, long worldDay) throws SQLException {
        long oldDue = Kv.getLong(connection, NEXT_DAY, Long.MIN_VALUE);
        if (oldDue != Long.MIN_VALUE) Kv.setLong(connection, NEXT_DAY, worldDay + (oldDue - legacyDay));
    }

    /**
     * Returns a Review only when a due review actually ran; seeding and early calls return empty.
     * All reads and writes share the transaction run by Tx.run.
     */
    public static Optional<Review> review(Connection connection, long day, Policy policy) throws Exception {
        return Tx.run(connection, () -> {
            long due = Kv.getLong(connection, NEXT_DAY, Long.MIN_VALUE);
            // First ever call: stores base rates, schedules the first review one interval ahead
            // and snapshots the price index as the inflation baseline.
            if (due == Long.MIN_VALUE) {
                save(connection, policy.rates(policy.baseReferenceBps()), day + policy.intervalDays());
                record(connection, day, policy.baseReferenceBps());
                Kv.setLong(connection, LAST_INDEX, PriceIndex.current(connection));
                return Optional.empty();
            }
            // Before the due day nothing moves; if a schedule exists but no reference was stored,
            // base rates are written with the same due day so stored values match the policy.
            if (day < due) {
                if (Kv.getLong(connection, REFERENCE, -1) < 0) save(connection, policy.rates(policy.baseReferenceBps()), due);
                return Optional.empty();
            }
            // Utilization is loan balances over loans plus treasury funds; for example 3,000
            // outstanding and 7,000 in the treasury give 3,000 bps.
            BigInteger outstanding = outstanding(connection);
            long available = Accounts.balance(connection, Accounts.system(connection, AccountType.TREASURY));
            BigInteger total = outstanding.add(BigInteger.valueOf(available));
            // With no loans and no treasury funds, utilization is taken as the target, which falls
            // inside the neutral band and holds the rate.
            int utilization = total.signum() == 0 ? policy.targetBps()
                    : outstanding.multiply(BigInteger.valueOf(FULL_RATE)).divide(total).intValueExact();
            // The neutral band is clipped to 0 to 10,000 so a wide band near either end still
            // forms a valid range.
            int lower = Math.max(0, policy.targetBps() - policy.neutralBandBps());
            int upper = Math.min(FULL_RATE, policy.targetBps() + policy.neutralBandBps());
            int index = PriceIndex.current(connection);
            long lastIndex = Kv.getLong(connection, LAST_INDEX, index);
            // Change since the last review in basis points, truncated toward zero; an index moving
            // from 1,000 to 1,030 gives 300. A non-positive stored index disables the inflation
            // check.
            int inflation = lastIndex <= 0 ? 0 : (int) ((index - lastIndex) * FULL_RATE / lastIndex);
            int direction; String reason;
            // Inflation outside its band outranks utilization; a band of zero switches the
            // price-index checks off, leaving only utilization.
            if (policy.inflationBandBps() > 0 && inflation > policy.inflationBandBps()) { direction = 1; reason = "inflation"; }
            else if (policy.inflationBandBps() > 0 && inflation < -policy.inflationBandBps()) { direction = -1; reason = "deflation"; }
            else if (utilization > upper) { direction = 1; reason = "loans_high"; }
            else if (utilization < lower) { direction = -1; reason = "loans_low"; }
            else { direction = 0; reason = "hold"; }
            // Moves one step from the rate currently in effect, then keeps the result inside the
            // policy's bounds and inside 0 to 10,000.
            int currentReference = current(connection, policy).referenceBps();
            int moved = Math.max(policy.minReferenceBps(), Math.min(policy.maxReferenceBps(), currentReference + direction * policy.referenceStepBps()));
            BankRates next = policy.rates(clamp(moved));
            // Keeps reviews on the grid of the original due day even when calls arrive late; with
            // due 10 and a 7-day interval, a call on day 12 schedules day 17, and one on day 17
            // schedules day 24.
            long nextDay = day + policy.intervalDays() - (day - due) % policy.intervalDays();
            save(connection, next, nextDay);
            // The index is stored only on a review that ran, so the next inflation figure measures
            // the whole interval.
            Kv.setLong(connection, LAST_INDEX, index);
            record(connection, day, next.referenceBps());
            return Optional.of(new Review(next, utilization, nextDay, inflation, reason));
        });
    }

    /**
     * Publishes without a world day, so no history row is written.
     */
    public static BankRates publish(Connection connection, int referenceBps, Policy policy) throws SQLException {
        return publish(connection, referenceBps, policy, -1L);
    }

    public static BankRates publish(Connection connection, int referenceBps, Policy policy, long worldDay) throws SQLException {
        long now = System.currentTimeMillis();
        // The comparison must happen before publishAt overwrites the stored reference; the
        // purchase index is told whether the rate actually changed, using the same timestamp as
        // the history row.
        boolean changed = current(connection, policy).referenceBps() != referenceBps;
        BankRates rates = publishAt(connection, referenceBps, policy, worldDay, now);
        PurchaseIndex.manualPublished(connection, now, changed);
        return rates;
    }

    /** Applies a publication at the given time without notifying the purchase index. */
    public static BankRates publishObserved(Connection connection, int referenceBps, Policy policy,
                                            long worldDay, long now) throws SQLException {
        return publishAt(connection, referenceBps, policy, worldDay, now);
    }

    /**
     * The reference is checked only against 0 to 10,000, not the policy's review bounds. The due
     * day is read first and written back unchanged, so a manual publish never moves the schedule
     * or the inflation baseline.
     */
    private static BankRates publishAt(Connection connection, int referenceBps, Policy policy,
                                       long worldDay, long now) throws SQLException {
        if (referenceBps < 0 || referenceBps > FULL_RATE)
            throw new IllegalArgumentException("기준금리 범위 오류: " + referenceBps);
        BankRates rates = policy.rates(referenceBps);
        long next = Kv.getLong(connection, NEXT_DAY, Long.MIN_VALUE);
        Kv.setLong(connection, REFERENCE, rates.referenceBps());
        Kv.setLong(connection, SAVINGS, rates.savingsBps());
        Kv.setLong(connection, LOAN, rates.loanBps());
        Kv.setLong(connection, TRANSFER_FEE, rates.transferFeeBps());
        if (next != Long.MIN_VALUE) Kv.setLong(connection, NEXT_DAY, next);
        // A negative world day skips the history row.
        if (worldDay >= 0L) record(connection, worldDay, rates.referenceBps(), now);
        return rates;
    }

    public record Point(long worldDay, int referenceBps) {}

    /**
     * Stamps the history row with the current wall-clock time in milliseconds.
     */
    private static void record(Connection connection, long worldDay, int referenceBps) throws SQLException {
        record(connection, worldDay, referenceBps, System.currentTimeMillis());
    }

    /**
     * Appends one row per publication or review; several rows may share a world day and are
     * ordered by id when read back.
     */
    private static void record(Connection connection, long worldDay, int referenceBps, long at) throws SQLException {
        try (PreparedStatement sql = connection.prepareStatement(
                "INSERT INTO bank_rate_history(world_day, at, reference_bps) VALUES (?, ?, ?)")) {
            sql.setLong(1, worldDay); sql.setLong(2, at); sql.setInt(3, referenceBps); sql.executeUpdate();
        }
    }

    /** Returns the rate active at {@code fromDay} followed by each recorded rate from that day on. */
    public static List<Point> history(Connection connection, long fromDay, Policy policy) throws SQLException {
        List<Point> out = new ArrayList<>();
        // The latest rate set before the start day is reported as active on the start day itself,
        // so a chart begins with the rate then in force.
        try (PreparedStatement sql = connection.prepareStatement("SELECT world_day, reference_bps FROM bank_rate_history WHERE world_day < ? ORDER BY world_day DESC, id DESC LIMIT 1")) {
            sql.setLong(1, fromDay);
            try (ResultSet rows = sql.executeQuery()) { if (rows.next()) out.add(new Point(fromDay, rows.getInt(2))); }
        }
        try (PreparedStatement sql = connection.prepareStatement(
                "SELECT world_day, reference_bps FROM bank_rate_history WHERE world_day >= ? ORDER BY world_day, id")) {
            sql.setLong(1, fromDay);
            try (ResultSet rows = sql.executeQuery()) { while (rows.next()) out.add(new Point(rows.getLong(1), rows.getInt(2))); }
        }
        // With no history at all, the rate currently in effect is reported for the start day.
        if (out.isEmpty()) out.add(new Point(fromDay, current(connection, policy).referenceBps()));
        return out;
    }

    /**
     * Converts basis points to a percent string with no trailing zeros; 250 gives "2.5%" and 1,000
     * gives "10%".
     */
    public static String percent(int basisPoints) {
        return BigDecimal.valueOf(basisPoints, 2).stripTrailingZeros().toPlainString() + "%";
    }

    private static int clamp(int rate) { return Math.min(FULL_RATE, Math.max(0, rate)); }
    /**
     * Half-up rounding; both inputs are at most 10,000, so the product stays within int range.
     */
    private static int multiply(int rate, int ratio) { return (rate * ratio + 5_000) / 10_000; }
    /**
     * Sums in BigInteger so that many large loan balances cannot overflow a long.
     */
    private static BigInteger outstanding(Connection connection) throws SQLException {
        BigInteger sum = BigInteger.ZERO;
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT balance FROM bank_loans")) {
            while (result.next()) sum = sum.add(BigInteger.valueOf(result.getLong(1)));
        }
        return sum;
    }
    /**
     * Writes the rate set and the next due day as one group; review calls it inside its
     * transaction.
     */
    private static void save(Connection connection, BankRates rates, long day) throws SQLException {
        Kv.setLong(connection, REFERENCE, rates.referenceBps()); Kv.setLong(connection, SAVINGS, rates.savingsBps());
        Kv.setLong(connection, LOAN, rates.loanBps()); Kv.setLong(connection, TRANSFER_FEE, rates.transferFeeBps());
        Kv.setLong(connection, NEXT_DAY, day);
    }
}
