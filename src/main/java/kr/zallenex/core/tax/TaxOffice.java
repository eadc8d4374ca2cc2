/*
 * Computes each taxpayer's income-tax refund for one settlement period from the tax and fee
 * ledger, and settles it. preview builds deduction lines from the policy rates and caps each
 * refund at a share of the tax paid. If the total of all refunds exceeds the allowed share of the
 * treasury balance, it scales every refund down by the same ratio, then splits each refund into an
 * arrears offset and a cash payment. settleRefunds reruns preview inside a transaction and skips
 * players already recorded for that period start. For the rest it forgives arrears, pays cash from
 * the treasury and writes the settlement rows, then moves PERIOD_KEY to the period end. catchUp
 * walks boundaries from the stored start until the next boundary lies after now, estimate previews
 * the open period, and history reads stored settlements back.
 */
package kr.zallenex.core.tax;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kr.zallenex.core.land.LandPricing;
import kr.zallenex.core.land.ParcelRef;

/**
 * 국세청: 모든 비율을 관리자가 조절할 수 있는 정책으로 두고,
 * 세금-수수료 원장에서 환급액을 미리보고 한 번에 정산한다. 개인별 환급에는
 * 세액 대비 상한이 있어, 공제 항목이 많아도 환급이 그 상한을 넘지 않는다.
 *
 * 환급 금액은 먼저 개인 상한으로 계산하고, 재무부가 실제 지급할
 * 수 있는 현금과 개인별 체납액을 순서대로 반영해 최종 집행액을 정한다.
 */
public final class TaxOffice {
    private TaxOffice() {}

    /**
     * Key-value entry holding the start of the oldest unsettled period: periodStart seeds it on
     * first read, and settleRefunds advances it to toMs after each period.
     */
    public static final String PERIOD_KEY = "taxoffice.periodStart";
    public static final String REFUND_REASON = "tax.refund";

    /** 관리자가 고시하는 공제 정책. 모든 비율은 10000을 100%로 본다. */
    public record Policy(boolean enabled, TaxPeriod.Rule rule,
                         Set<String> taxReasons, Set<String> feeReasons,
                         int basicBps, int honestBps, int savingsBps,
                         int lowIncomeBps, int newbieBps, int questBps, int donationBps,
                         int personCapBps, int treasuryCapBps,
                         LandPricing.Policy land) {}

    /** 공제 명세의 한 줄(항목과 금액). */
    public record Line(String kind, long amount) {}

    /**
     * refund is the amount after scaling and always equals offsetArrears plus paidCash; scaleBps
     * 10000 means no scaling; released is filled only by settleRefunds.
     */
    public record Result(UUID player, long periodStart, long periodEnd,
                         long taxPaid, long feePaid, List<Line> lines,
                         long deduction, long refund, long offsetArrears, long paidCash,
                         int scaleBps, List<ParcelRef> released) {}

    /** base × bps/10000. 곱셈이 넘치지 않도록 나눗셈을 분리한다. */
    private static long part(long base, int bps) {
        // A non-positive base or rate yields zero, so a negative balance or ledger sum never
        // produces a negative deduction.
        if (base <= 0 || bps <= 0) return 0;
        // Example: base 12345 at 2500 bps gives 1×2500 + 2345×2500/10000 = 2500 + 586 = 3086,
        // truncating the exact 3086.25.
        return base / 10000 * bps + base % 10000 * bps / 10000;
    }

    private static long firstSeen(Connection c, UUID p) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT first_seen FROM players WHERE uuid = ?")) {
            ps.setString(1, p.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Long.MIN_VALUE is below fromMs unless fromMs is itself Long.MIN_VALUE, so an
                // unknown player gets no newbie line.
                return rs.next() ? rs.getLong(1) : Long.MIN_VALUE;
            }
        }
    }

    /**
     * 기간 안 납세자별 환급액을 계산한다. 합계가 재무부 잔액의 treasuryCapBps 한도를 넘으면
     * 모두 같은 비율로 줄이고, 체납액을 먼저 상계한 나머지를 현금 지급액으로 둔다.
     */
    public static List<Result> preview(Connection c, Policy p, long fromMs, long toMs, long worldDay) throws SQLException {
        Set<UUID> payers = TaxLedger.taxpayers(c, fromMs, toMs, p.taxReasons());
        List<Long> totals = new ArrayList<>();
        Map<UUID, Long> assets = new HashMap<>();
        for (UUID u : payers) {
            // Every payer's assets are valued at worldDay before the loop below, because the
            // median must be known before any low-income line is decided.
            long t = kr.zallenex.core.money.Assets.of(c, u, p.land(), worldDay).total();
            assets.put(u, t);
            totals.add(t);
        }
        totals.sort(Long::compare);
        // 하위권은 중앙값 이하 재산으로 본다. 전원 같은 재산이면 전원이 적용받는 것이 정상이다.
        long median = totals.isEmpty() ? 0 : totals.get((totals.size() - 1) / 2);

        List<Result> raw = new ArrayList<>();
        long sum = 0;
        for (UUID u : payers) {
            TaxLedger.Totals t = TaxLedger.totals(c, u, fromMs, toMs, p.taxReasons(), p.feeReasons());
            // Payers whose tax under the tax reasons is zero or less get no Result, so they get no
            // settlement row either.
            if (t.tax() <= 0) continue;
            List<Line> lines = new ArrayList<>();
            add(lines, "basic", part(t.tax(), p.basicBps()));
            // Counts as honest only if the last arrears event came before the period start and no
            // land-tax arrears are outstanding now.
            boolean honest = TaxLedger.lastArrearsAt(c, u) < fromMs
                    && kr.zallenex.core.market.LandTax.arrears(c, kr.zallenex.core.land.OwnerType.PLAYER, u.toString()) == 0;
            add(lines, "honest", honest ? part(t.tax(), p.honestBps()) : 0);
            // Savings and the quest and donation lines below take their base from their own ledger
            // sums, not from the tax paid.
            add(lines, "savings", part(TaxLedger.averageSavings(c, fromMs, u), p.savingsBps()));
            add(lines, "lowIncome", assets.get(u) <= median ? part(t.tax(), p.lowIncomeBps()) : 0);
            long seen = firstSeen(c, u);
            // Newbie means first seen within the half-open range [fromMs, toMs).
            add(lines, "newbie", seen >= fromMs && seen < toMs ? part(t.tax(), p.newbieBps()) : 0);
            add(lines, "quest", part(TaxLedger.questRewards(c, u, fromMs, toMs), p.questBps()));
            add(lines, "donation", part(TaxLedger.donations(c, u, fromMs, toMs), p.donationBps()));
            long deduction = lines.stream().mapToLong(Line::amount).sum();
            // Example: tax 1000 with personCapBps 3000 gives a cap of 300; lines summing to 450
            // give a refund of 300, while deduction keeps 450.
            long refund = Math.min(deduction, part(t.tax(), p.personCapBps()));
            sum += refund;
            // Offset and cash are placeholders here; the second pass replaces them after scaling.
            raw.add(new Result(u, fromMs, toMs, t.tax(), t.fee(), List.copyOf(lines),
                    deduction, refund, 0, 0, 10000, List.of()));
        }

        // A negative treasury balance is clamped to zero, so the cap becomes 0 and every positive
        // refund scales to 0.
        long cap = part(Math.max(0L, kr.zallenex.core.money.Accounts.balance(c,
                kr.zallenex.core.money.Accounts.system(c, kr.zallenex.core.money.AccountType.TREASURY))), p.treasuryCapBps());
        // Example: sum 2000 against cap 500 gives scale 500×10000/2000 = 2500, so a refund of 400
        // becomes 100.
        int scale = sum <= cap ? 10000 : (sum == 0 ? 10000 : (int) (cap * 10000 / sum));

        List<Result> out = new ArrayList<>();
        for (Result r : raw) {
            // Truncation can leave the scaled refunds a few units under the cap in total.
            long refund = scale == 10000 ? r.refund() : r.refund() * scale / 10000;
            // Arrears are read again per player and are taken from the refund first. Example:
            // refund 100 with arrears 30 gives offset 30 and cash 70.
            long offset = Math.min(refund, kr.zallenex.core.market.LandTax.arrears(
                    c, kr.zallenex.core.land.OwnerType.PLAYER, r.player().toString()));
            out.add(new Result(r.player(), fromMs, toMs, r.taxPaid(), r.feePaid(), r.lines(),
                    r.deduction(), refund, offset, refund - offset, scale, List.of()));
        }
        return out;
    }

    private static void add(List<Line> lines, String kind, long amount) {
        // Zero amounts are dropped, so a line kind is present only when it earned something; the
        // honest credit note in settleRefunds relies on this.
        if (amount > 0) lines.add(new Line(kind, amount));
    }

    /** 자산세까지 한 트랜잭션으로 묶기 위해 두는 선택적 구성요소. wealth가 null이면 건너뛴다. */
    public record Extra(WealthTax.Policy wealth, kr.zallenex.core.bank.BankRules bank, long worldTick) {
        /**
         * With wealth null, settle skips WealthTax.collect entirely.
         */
        public static final Extra NONE = new Extra(null, null, 0L);
    }

    /** 한 정산 회차의 결과 묶음. */
    public record Run(long periodStart, List<Result> refunds, List<WealthTax.Assessment> wealth) {}

    /** 한 주기의 환급을 정산하고 다음 주기 시작점을 저장한다. 경계가 밀려 있으면 호출자가 순서대로 반복한다. */
    public static List<Result> settle(Connection c, Policy p, long fromMs, long toMs, long worldDay, long now) throws Exception {
        return settle(c, p, fromMs, toMs, worldDay, now, Extra.NONE).refunds();
    }

    /** 환급과 자산세를 한 트랜잭션에서 처리한다. 중간에 실패하면 양쪽 다 되감기고 둘 다 성공하면 둘 다 남는다. */
    public static Run settle(Connection c, Policy p, long fromMs, long toMs, long worldDay,
                             long now, Extra extra) throws Exception {
        // Refunds run before wealth tax inside one Tx.run, and WealthTax.collect receives fromMs
        // as its period key.
        return kr.zallenex.core.db.Tx.run(c, () -> {
            List<Result> refunds = settleRefunds(c, p, fromMs, toMs, worldDay, now);
            List<WealthTax.Assessment> wealth = extra.wealth() == null ? List.of()
                    : WealthTax.collect(c, extra.wealth(), fromMs, extra.bank(),
                            extra.worldTick(), worldDay, now);
            return new Run(fromMs, refunds, wealth);
        });
    }

    private static List<Result> settleRefunds(Connection c, Policy p, long fromMs, long toMs,
                                              long worldDay, long now) throws Exception {
        return kr.zallenex.core.db.Tx.run(c, () -> {
            List<Result> out = new ArrayList<>();
            // The treasury account is resolved once and used as the source of every cash transfer
            // in this period.
            long treasury = kr.zallenex.core.money.Accounts.system(c, kr.zallenex.core.money.AccountType.TREASURY);
            // preview runs again at settle time, so amounts reflect balances and arrears now
            // rather than any earlier estimate.
            for (Result r : preview(c, p, fromMs, toMs, worldDay)) {
                // An existing row for this player and period start means the player is not paid
                // twice when the same period is settled again.
                if (settled(c, r.player(), fromMs)) continue;
                List<ParcelRef> released = List.of();
                if (r.offsetArrears() > 0) {
                    // The offset is forgiven against land-tax arrears; the parcels it returns are
                    // logged here and stored in the Result.
                    released = kr.zallenex.core.market.LandTax.forgive(c, kr.zallenex.core.land.OwnerType.PLAYER,
                            r.player().toString(), r.offsetArrears(), now);
                    kr.zallenex.core.audit.AuditLog.record(c, now, null, "국세청", "tax.refund_offset",
                            "PLAYER:" + r.player(), "period=" + TaxPeriod.label(fromMs)
                                    + " offset=" + r.offsetArrears() + " released=" + released);
                }
                if (r.paidCash() > 0) {
                    var t = kr.zallenex.core.money.Ledger.transferInTransaction(c, treasury,
                            kr.zallenex.core.money.Accounts.playerAccount(c, r.player(), now),
                            r.paidCash(), REFUND_REASON, TaxPeriod.label(fromMs), null, null, now);
                    // Throwing stops the loop, so no later player, no PERIOD_KEY update and no
                    // summary log happen in this call.
                    if (!t.ok()) throw new IllegalStateException("월말정산 환급 실패: " + t.error());
                }
                Result done = new Result(r.player(), fromMs, toMs, r.taxPaid(), r.feePaid(),
                        r.lines(), r.deduction(), r.refund(), r.offsetArrears(), r.paidCash(), r.scaleBps(), released);
                record(c, done, now);
                if (done.lines().stream().anyMatch(l -> l.kind().equals("honest")))
                    kr.zallenex.core.credit.Credit.note(c, r.player(), "tax.honest", now, TaxPeriod.label(fromMs));
                out.add(done);
            }
            // The period advances even when nobody received a refund.
            kr.zallenex.core.db.Kv.setLong(c, PERIOD_KEY, toMs);
            kr.zallenex.core.audit.AuditLog.record(c, now, null, "국세청", "tax.settle", TaxPeriod.label(fromMs),
                    "people=" + out.size() + " refund=" + out.stream().mapToLong(Result::refund).sum());
            return out;
        });
    }

    private static boolean settled(Connection c, UUID player, long fromMs) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM tax_settlements WHERE uuid = ? AND period_start = ?")) {
            ps.setString(1, player.toString()); ps.setLong(2, fromMs);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        }
    }

    /**
     * Inserts the header row, reads its generated id, then batch-inserts one item row per line
     * under that id.
     */
    private static void record(Connection c, Result r, long now) throws SQLException {
        long id;
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO tax_settlements(uuid, period_start, period_end, tax_paid, fee_paid, deduction, refund, offset_arrears, paid_cash, scale_bps, at) VALUES (?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, r.player().toString());
            ps.setLong(2, r.periodStart()); ps.setLong(3, r.periodEnd());
            ps.setLong(4, r.taxPaid()); ps.setLong(5, r.feePaid()); ps.setLong(6, r.deduction());
            ps.setLong(7, r.refund()); ps.setLong(8, r.offsetArrears()); ps.setLong(9, r.paidCash());
            ps.setInt(10, r.scaleBps()); ps.setLong(11, now);
            ps.executeUpdate();
            try (ResultSet k = ps.getGeneratedKeys()) { k.next(); id = k.getLong(1); }
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO tax_settlement_items(settlement_id, kind, amount) VALUES (?,?,?)")) {
            for (Line l : r.lines()) { ps.setLong(1, id); ps.setString(2, l.kind()); ps.setLong(3, l.amount()); ps.addBatch(); }
            ps.executeBatch();
        }
    }

    public static long periodStart(Connection c, Policy p, long nowMs) throws SQLException {
        // Long.MIN_VALUE marks a missing key.
        long start = kr.zallenex.core.db.Kv.getLong(c, PERIOD_KEY, Long.MIN_VALUE);
        if (start == Long.MIN_VALUE) {
            // The first read seeds and stores the start; in DAYS mode that start is nowMs itself.
            // Later calls, estimate included, reuse the stored value.
            start = TaxPeriod.previousBoundary(p.rule(), nowMs);
            kr.zallenex.core.db.Kv.setLong(c, PERIOD_KEY, start);
        }
        return start;
    }

    public static long periodEnd(Connection c, Policy p, long nowMs) throws SQLException {
        return TaxPeriod.nextBoundary(p.rule(), periodStart(c, p, nowMs));
    }

    /** 현재 시각보다 경계가 밀린 경우를 누락 없이 정산한다. */
    public static List<List<Result>> catchUp(Connection c, Policy p, long nowMs, long worldDay) throws Exception {
        return catchUp(c, p, nowMs, worldDay, Extra.NONE).stream().map(Run::refunds).toList();
    }

    /** 자산세까지 포함해 밀린 회차를 따라잡는다. */
    public static List<Run> catchUp(Connection c, Policy p, long nowMs, long worldDay,
                                    Extra extra) throws Exception {
        List<Run> runs = new ArrayList<>();
        long start = periodStart(c, p, nowMs);
        // At most 120 periods are settled per call; any remaining ones are picked up by the next
        // call, because PERIOD_KEY has already advanced.
        for (int guard = 0; guard < 120; guard++) {
            long end = TaxPeriod.nextBoundary(p.rule(), start);
            // A boundary after now means the current period is still open and is left unsettled.
            if (end > nowMs) break;
            // Each period is settled in its own call, with nowMs used as the settlement time for
            // every run.
            runs.add(settle(c, p, start, end, worldDay, nowMs, extra));
            start = end;
        }
        return runs;
    }

    public static Result estimate(Connection c, Policy p, UUID player, long nowMs, long worldDay) throws SQLException {
        long start = periodStart(c, p, nowMs);
        // Previews from the stored start up to now, scaling against the current treasury; returns
        // null when the player paid no tax in that span.
        return preview(c, p, start, nowMs, worldDay).stream()
                .filter(r -> r.player().equals(player)).findFirst().orElse(null);
    }

    public static List<Result> history(Connection c, UUID player, int limit) throws SQLException {
        List<Result> out = new ArrayList<>();
        // Newest periods come first, capped at limit rows.
        try (PreparedStatement ps = c.prepareStatement("SELECT id, period_start, period_end, tax_paid, fee_paid, deduction, refund, offset_arrears, paid_cash, scale_bps FROM tax_settlements WHERE uuid = ? ORDER BY period_start DESC LIMIT ?")) {
            ps.setString(1, player.toString()); ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // released is not stored, so rows read back always carry an empty list.
                    out.add(new Result(player, rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getLong(5),
                            items(c, rs.getLong(1)), rs.getLong(6), rs.getLong(7), rs.getLong(8), rs.getLong(9), rs.getInt(10), List.of()));
                }
            }
        }
        return out;
    }

    private static List<Line> items(Connection c, long id) throws SQLException {
        List<Line> out = new ArrayList<>();
        // Ordering by rowid returns the lines in the order record batch-inserted them.
        try (PreparedStatement ps = c.prepareStatement("SELECT kind, amount FROM tax_settlement_items WHERE settlement_id = ? ORDER BY rowid")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(new Line(rs.getString(1), rs.getLong(2))); }
        }
        return out;
    }
}
