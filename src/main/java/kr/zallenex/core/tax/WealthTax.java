/*
 * Computes and collects a progressive tax on each recently active player's total assets. assets
 * measures the active players, and base takes their lower median as the base. tax applies every
 * bracket to the part of a player's assets above base × multiple, and preview lists the resulting
 * bills. collect works inside one transaction: it charges each unbilled player from wallet, then
 * savings, records any unpaid remainder as arrears, and writes one assessment row per player plus
 * one audit row. estimate and history serve single-player views.
 */
package kr.zallenex.core.tax;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.bank.Bank;
import kr.zallenex.core.bank.BankRules;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.land.LandPricing;
import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.market.LandTax;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Assets;
import kr.zallenex.core.money.Ledger;

/**
 * 재산세(누진): 정산 때 활동 유저의 총자산이 기준(= max(활동 유저 총자산 중간값, 최소 기준))의
 * 구간 배수를 넘는 부분에 구간별 세율을 매긴다. 지갑에서 먼저 걷고, 모자라면 예금에서 꺼내 걷고,
 * 그래도 남는 금액은 체납(토지세 체납과 같은 장부)으로 남긴다.
 */
public final class WealthTax {
    /**
     * Used as the ledger reason for each payment and as the audit action of each collection run.
     */
    public static final String REASON = "tax.wealth";

    private WealthTax() {}

    /** 구간: 기준의 medianX배를 넘는 부분에 rateBps(10000 = 100%). */
    public record Bracket(int medianX, int rateBps) {}

    /** activeMs: 이 기간 안에 접속한 사람이 기준을 내고, 같은 사람이 과세 대상이다. */
    public record Policy(boolean enabled, List<Bracket> brackets, long minBase, long activeMs,
                         LandPricing.Policy land) {}

    /** 한 사람의 부과 결과. arrears는 걷지 못해 체납으로 남긴 금액이다 (견적에서는 0). */
    public record Assessment(UUID player, long assets, long base, long tax, long arrears) {}

    /** "3:100,10:200" 형식을 읽는다. 틀린 조각은 건너뛰고, 배수 오름차순으로 돌려준다. */
    public static List<Bracket> parse(String csv) {
        List<Bracket> out = new ArrayList<>();
        // A null string yields no brackets; each comma-separated piece needs exactly one colon.
        for (String part : csv == null ? new String[0] : csv.split(",")) {
            String[] kv = part.split(":");
            if (kv.length != 2) continue;
            try {
                int mult = Integer.parseInt(kv[0].strip());
                int bps = Integer.parseInt(kv[1].strip());
                // Negative multiples or rates are dropped: "3:100, 10:200,x:5,2:-1" yields
                // brackets (3, 100) and (10, 200).
                if (mult >= 0 && bps >= 0) out.add(new Bracket(mult, bps));
            } catch (NumberFormatException ignored) {
                // A malformed piece is skipped, like an empty one.
            }
        }
        // The sort is stable, so two pieces with the same multiple stay in input order, and both
        // apply.
        out.sort(Comparator.comparingInt(Bracket::medianX));
        return List.copyOf(out);
    }

    /**
     * Σ over brackets of (assets − base × medianX, if positive) × rateBps / 10000. With base 10000,
     * assets 50000 and "3:100,10:200", only the first applies: 20000 × 1% = 200.
     */
    static long tax(List<Bracket> brackets, long assets, long base) {
        long sum = 0;
        for (Bracket b : brackets) {
            // A multiple of 0 taxes from the first unit of assets; a base × multiple that would
            // overflow saturates at Long.MAX_VALUE, leaving no taxable excess.
            long threshold = b.medianX() == 0 ? 0
                    : base > Long.MAX_VALUE / b.medianX() ? Long.MAX_VALUE : base * b.medianX();
            // Brackets stack rather than replace each other: base 10000, assets 120000 and
            // "3:100,10:200" give 90000 × 1% = 900 plus 20000 × 2% = 400, so 1300.
            long over = assets - Math.max(0L, threshold);
            // Splitting over into whole ten-thousands and a remainder keeps over × rateBps from
            // overflowing: over 12345 at 100 bps gives 1 × 100 + 2345 × 100 / 10000 = 123, rounded
            // down. addExact throws ArithmeticException if the sum overflows.
            if (over > 0) sum = Math.addExact(sum, over / 10000 * b.rateBps() + over % 10000 * b.rateBps() / 10000);
        }
        return sum;
    }

    /** 자기 재산세 견적. 지금 활동 유저로 기준을 내고, 이 사람의 총자산에 매긴다. */
    public static Assessment estimate(Connection c, Policy p, UUID player, long now, long worldDay)
            throws SQLException {
        // The base always comes from all active players, and the player's own assets are computed
        // separately, so a player who is not active still gets an estimate; the enabled flag is
        // not checked here.
        long base = base(p, assets(c, p, now, worldDay));
        long assets = Assets.of(c, player, p.land(), worldDay).total();
        return new Assessment(player, assets, base, tax(p.brackets(), assets, base), 0);
    }

    /** 세금이 있는 활동 유저의 견적, 세액이 큰 순서. 꺼져 있으면 비어 있다. */
    public static List<Assessment> preview(Connection c, Policy p, long now, long worldDay)
            throws SQLException {
        if (!p.enabled()) return List.of();
        Map<UUID, Long> assets = assets(c, p, now, worldDay);
        long base = base(p, assets);
        List<Assessment> out = new ArrayList<>();
        for (Map.Entry<UUID, Long> e : assets.entrySet()) {
            long tax = tax(p.brackets(), e.getValue(), base);
            if (tax > 0) out.add(new Assessment(e.getKey(), e.getValue(), base, tax, 0));
        }
        // The assets map is in UUID order and the sort is stable, so equal taxes keep that order.
        out.sort(Comparator.comparingLong(Assessment::tax).reversed());
        return out;
    }

    /**
     * 한 정산 회차의 재산세를 걷는다. 같은 회차에 이미 부과된 사람은 건너뛴다. 지갑이 모자라면
     * 모자란 만큼 예금에서 꺼내고, 그래도 남는 금액은 체납으로 더한다.
     */
    public static List<Assessment> collect(Connection c, Policy p, long periodStart, BankRules bank,
                                           long worldTick, long worldDay, long now) throws Exception {
        if (!p.enabled()) return List.of();
        // Tx.run makes the whole run one transaction when the connection is in auto-commit, so an
        // exception rolls back every payment, arrears entry and assessment row; called inside a
        // transaction, it joins that one instead.
        return Tx.run(c, () -> {
            List<Assessment> out = new ArrayList<>();
            long treasury = Accounts.system(c, AccountType.TREASURY);
            String label = TaxPeriod.label(periodStart);
            for (Assessment a : preview(c, p, now, worldDay)) {
                // Existing assessment rows for this period make a repeated run skip players
                // already charged and charge only newcomers.
                if (assessed(c, a.player(), periodStart)) continue;
                long wallet = Accounts.playerAccount(c, a.player(), now);
                // A negative wallet balance counts as zero; a shortfall of zero or less makes
                // savings non-positive, so no withdrawal happens.
                long shortfall = a.tax() - Math.max(0L, Accounts.balance(c, wallet));
                long savings = Math.min(shortfall, savings(c, a.player()));
                // A failed withdrawal leaves the wallet as it was, so that part becomes arrears.
                if (bank != null && savings > 0) Bank.withdraw(c, a.player(), savings, bank, worldTick, now);
                // Tax 500, wallet 200, savings 250: shortfall 300, withdraw 250, wallet 450, paid
                // 450, arrears 50. Without bank rules no withdrawal is attempted, so 200 is paid
                // and 300 becomes arrears.
                long paid = Math.min(a.tax(), Math.max(0L, Accounts.balance(c, wallet)));
                if (paid > 0) {
                    var t = Ledger.transferInTransaction(c, wallet, treasury, paid, REASON, label,
                            null, null, now);
                    // A refused transfer throws, which under an outer Tx.run rolls back the whole
                    // run.
                    if (!t.ok()) throw new IllegalStateException("재산세 징수 실패: " + t.error());
                }
                long arrears = a.tax() - paid;
                LandTax.addArrears(c, OwnerType.PLAYER, a.player().toString(), arrears, worldDay, now);
                Assessment done = new Assessment(a.player(), a.assets(), a.base(), a.tax(), arrears);
                // The stored row adds the amount actually paid to the tax and arrears.
                record(c, done, periodStart, paid, now);
                out.add(done);
            }
            // One audit row summarises the run, written even when nobody was charged, as people=0
            // tax=0 arrears=0.
            AuditLog.record(c, now, null, "국세청", REASON, label, "people=" + out.size()
                    + " tax=" + out.stream().mapToLong(Assessment::tax).sum()
                    + " arrears=" + out.stream().mapToLong(Assessment::arrears).sum());
            return out;
        });
    }

    /** 한 사람의 부과 기록, 회차 시작(ms) → 결과, 최신 회차부터. */
    public static Map<Long, Assessment> history(Connection c, UUID player, int limit) throws SQLException {
        // The LinkedHashMap keeps the query's newest-first order; limit caps how many periods come
        // back.
        Map<Long, Assessment> out = new LinkedHashMap<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT period_start, assets, base, tax, arrears"
                + " FROM wealth_tax_assessments WHERE uuid = ? ORDER BY period_start DESC LIMIT ?")) {
            ps.setString(1, player.toString());
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.put(rs.getLong(1), new Assessment(player, rs.getLong(2),
                        rs.getLong(3), rs.getLong(4), rs.getLong(5)));
            }
        }
        return out;
    }

    /** Total assets of every player seen within activeMs of now. */
    private static Map<UUID, Long> assets(Connection c, Policy p, long now, long worldDay) throws SQLException {
        List<UUID> active = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT uuid FROM players WHERE last_seen >= ? ORDER BY uuid")) {
            // Players whose last_seen is at or after now − activeMs count as active; ordering by
            // uuid makes the map's iteration order repeatable.
            ps.setLong(1, now - p.activeMs());
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) active.add(UUID.fromString(rs.getString(1))); }
        }
        Map<UUID, Long> out = new LinkedHashMap<>();
        for (UUID u : active) out.put(u, Assets.of(c, u, p.land(), worldDay).total());
        return out;
    }

    /** max(lower median of the active totals, minBase); minBase alone when nobody is active. */
    private static long base(Policy p, Map<UUID, Long> assets) {
        List<Long> totals = new ArrayList<>(assets.values());
        totals.sort(Long::compare);
        // Lower median: totals [10, 20, 30, 40] use index (4 − 1) / 2 = 1, giving 20, and a
        // minBase of 25 would raise the base to 25.
        long median = totals.isEmpty() ? 0 : totals.get((totals.size() - 1) / 2);
        return Math.max(median, p.minBase());
    }

    private static long savings(Connection c, UUID player) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT a.balance FROM bank_savings s"
                + " JOIN accounts a ON a.id = s.account_id WHERE s.player_uuid = ?")) {
            ps.setString(1, player.toString());
            // No savings row, or a negative balance, counts as 0.
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? Math.max(0L, rs.getLong(1)) : 0L; }
        }
    }

    private static boolean assessed(Connection c, UUID player, long periodStart) throws SQLException {
        // A player is assessed at most once per period, identified by uuid and period_start.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT 1 FROM wealth_tax_assessments WHERE uuid = ? AND period_start = ?")) {
            ps.setString(1, player.toString());
            ps.setLong(2, periodStart);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        }
    }

    private static void record(Connection c, Assessment a, long periodStart, long paid, long now)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO wealth_tax_assessments"
                + "(uuid, period_start, assets, base, tax, paid, arrears, at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, a.player().toString());
            ps.setLong(2, periodStart);
            ps.setLong(3, a.assets());
            ps.setLong(4, a.base());
            ps.setLong(5, a.tax());
            ps.setLong(6, paid);
            ps.setLong(7, a.arrears());
            ps.setLong(8, now);
            ps.executeUpdate();
        }
    }
}
