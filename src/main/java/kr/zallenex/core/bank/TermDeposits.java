/*
 * Handles fixed-term deposits. open checks term, count and cap limits, fixes a parts-per-million
 * rate and the interest at opening, moves the principal from the wallet into the player's savings
 * ledger account and inserts a bank_term_deposits row. mature later returns the principal from
 * that account, pays the stored interest through the treasury and sets paid_at so each row is paid
 * once. closeLegacy empties every savings account once, guarded by a key-value flag set in the
 * same transaction. Policy.parse builds terms sorted by length, and open picks a term by its index
 * in that order.
 */
package kr.zallenex.core.bank;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.db.Kv;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.TransferResult;
import kr.zallenex.core.money.Treasury;
import kr.zallenex.core.time.WorldTime;

/** 만기 예금의 금리, 동결 원금, 지급 상태를 보존하는 자체 저장소. */
public final class TermDeposits {
    /**
     * Minutes below 1 or a negative bonus throw.
     */
    public record Term(int minutes, int bonusBps) {
        public Term {
            if (minutes < 1 || bonusBps < 0) throw new IllegalArgumentException("예금 기간 설정 오류");
        }
    }

    /**
     * Rates are in basis points, maxOpen limits open deposits per player, and capPerCapitaX is the
     * cap multiplier; negative values throw and terms is stored as an immutable copy.
     */
    public record Policy(List<Term> terms, int dailyRatioBps, int maxOpen, int capPerCapitaX) {
        public Policy { terms = List.copyOf(terms);
            if (dailyRatioBps < 0 || maxOpen < 0 || capPerCapitaX < 0) throw new IllegalArgumentException("만기 예금 설정 오류"); }

        /**
         * Reads comma-separated "minutes:bonus" entries in which the bonus is a percentage that
         * defaults to 100 and is stored ×100 as basis points. For example, "1440, 60:120" gives
         * Term(60, 12000) then Term(1440, 10000). Blank entries are skipped, and an empty spec
         * yields an empty list.
         */
        public static List<Term> parse(String spec) {
            List<Term> out = new ArrayList<>();
            for (String part : spec.split(",")) {
                String s = part.strip();
                if (s.isEmpty()) continue;
                String[] kv = s.split(":");
                try {
                    int minutes = Integer.parseInt(kv[0].strip());
                    int bonus = kv.length > 1 ? Integer.parseInt(kv[1].strip()) : 100;
                    out.add(new Term(minutes, bonus * 100));
                } catch (RuntimeException ignored) {
                    // 잘못된 한 항목만 제외하고 나머지 정책을 계속 사용한다.
                }
            }
            // The sorted order is the index order that open uses to select a term.
            out.sort(Comparator.comparingInt(Term::minutes));
            return List.copyOf(out);
        }
    }

    public enum Result { OK, INVALID_AMOUNT, INVALID_TERM, INSUFFICIENT_FUNDS, MAX_OPEN, CAP }

    public record Deposit(long id, UUID player, long principal, long interest,
                          int termMinutes, int ratePpm, long openedAt, long maturesAt) { }
    public record Matured(UUID player, long id, long principal, long interest, int termMinutes) { }
    public record Closed(UUID player, long interest, long principal) { }

    private static final long MINUTES_PER_DAY = 1_440L;
    private static final BigInteger PPM = BigInteger.valueOf(1_000_000L);
    /**
     * Key-value key whose value 1 marks the one-time legacy close as done.
     */
    static final String LEGACY_CLOSED = "bank.term.legacy_closed";
    /**
     * The trailing space lets callers append WHERE; the column order matches read.
     */
    private static final String SELECT = "SELECT id, player_uuid, principal, interest, term_minutes, rate_ppm, opened_at, matures_at FROM bank_term_deposits ";

    private TermDeposits() { }

    /** 양의 기준선에 정수 곱셈과 한 번의 나눗셈만 사용하고 백만분위 금리의 상한을 건다. */
    public static int ratePpm(int referenceBps, Policy p, Term t) {
        // The three rates are basis points, hence the 10^12 divisor, scaled by minutes/1440 and
        // then to ppm. Example: reference 500, ratio 100, 1440 minutes and bonus 10000 give 500
        // ppm. Division floors, and a negative reference counts as 0.
        BigInteger v = BigInteger.valueOf(Math.max(0, referenceBps))
                .multiply(BigInteger.valueOf(p.dailyRatioBps()))
                .multiply(BigInteger.valueOf(t.minutes()))
                .multiply(BigInteger.valueOf(t.bonusBps()))
                .multiply(PPM)
                .divide(BigInteger.valueOf(1_000_000_000_000L).multiply(BigInteger.valueOf(MINUTES_PER_DAY)));
        return v.min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
    }

    /**
     * Computes floor(principal × ppm / 1,000,000) without overflow, treats a negative principal as
     * 0 and caps at Long.MAX_VALUE; 1,000,000 at 500 ppm gives 500.
     */
    public static long interest(long principal, int ratePpm) {
        return BigInteger.valueOf(Math.max(0L, principal)).multiply(BigInteger.valueOf(ratePpm))
                .divide(PPM).min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }

    /** 1인 예금 한도: 1인당 금액과 정책 배수의 곱. 0은 한도 없음을 뜻한다. */
    public static long cap(Policy p, long perCapita) {
        // Example: per-capita 1000 with multiplier 5 gives a cap of 5000.
        if (p.capPerCapitaX() <= 0 || perCapita <= 0L) return 0L;
        // 곱셈이 넘치면 Long.MAX_VALUE로 포화시킨다.
        return perCapita > Long.MAX_VALUE / p.capPerCapitaX() ? Long.MAX_VALUE : perCapita * p.capPerCapitaX();
    }

    public static Result open(Connection c, UUID player, long amount, int term, int referenceBps,
                              Policy p, long perCapita, long worldTick, long nowMs) throws Exception {
        if (amount < 1L) return Result.INVALID_AMOUNT;
        // term is an index into the sorted term list.
        if (term < 0 || term >= p.terms().size()) return Result.INVALID_TERM;
        Term t = p.terms().get(term);
        return Tx.run(c, () -> {
            List<Deposit> mine = active(c, player);
            // A maxOpen of 0 blocks every new deposit.
            if (mine.size() >= p.maxOpen()) return Result.MAX_OPEN;
            long cap = cap(p, perCapita);
            long held = mine.stream().mapToLong(Deposit::principal).sum();
            // The amount must fit within what remains under the cap after the principal already
            // held.
            if (cap > 0L && amount > cap - held) return Result.CAP;
            long wallet = Accounts.playerAccount(c, player, nowMs);
            if (Accounts.balance(c, wallet) < amount) return Result.INSUFFICIENT_FUNDS;
            // 원금은 자유 예금 계좌에 보관한다. 계좌가 없으면 새로 만든다.
            long account = Savings.account(c, player, WorldTime.day(worldTick), nowMs);
            // Rate and interest are fixed here and stored, so later changes to the reference rate
            // do not affect this deposit.
            int ppm = ratePpm(referenceBps, p, t);
            long interest = interest(amount, ppm);
            // addExact throws instead of wrapping when the maturity time overflows.
            long matures = Math.addExact(nowMs, t.minutes() * 60_000L);
            TransferResult moved = Ledger.transferInTransaction(c, wallet, account, amount,
                    "bank.deposit", label(t.minutes()), player, null, nowMs);
            // Any transfer failure is reported as insufficient funds.
            if (!moved.ok()) return Result.INSUFFICIENT_FUNDS;
            try (PreparedStatement ps = c.prepareStatement("""
                    INSERT INTO bank_term_deposits(player_uuid, principal, interest, term_minutes, rate_ppm, opened_at, matures_at)
                    VALUES (?, ?, ?, ?, ?, ?, ?)
                    """)) {
                ps.setString(1, player.toString()); ps.setLong(2, amount); ps.setLong(3, interest);
                ps.setInt(4, t.minutes()); ps.setInt(5, ppm); ps.setLong(6, nowMs);
                ps.setLong(7, matures); ps.executeUpdate();
            }
            Bank.audit(c, player, "bank.deposit", amount, null, nowMs);
            return Result.OK;
        });
    }

    public static List<Matured> mature(Connection c, long nowMs, Treasury.Policy treasury) throws Exception {
        return Tx.run(c, () -> {
            List<Deposit> due = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(SELECT
                    + "WHERE paid_at IS NULL AND matures_at<=? ORDER BY matures_at, id")) { ps.setLong(1, nowMs); due.addAll(read(ps)); }
            List<Matured> out = new ArrayList<>();
            for (Deposit d : due) {
                long wallet = Accounts.playerAccount(c, d.player(), nowMs);
                // Day 0 matters only if the savings account has to be created.
                long account = Savings.account(c, d.player(), 0L, nowMs);
                TransferResult back = Ledger.transferInTransaction(c, account, wallet, d.principal(),
                        "bank.withdraw", "만기 #" + d.id(), null, null, nowMs);
                // Throwing stops before paid_at is set for this deposit.
                if (!back.ok()) throw new SQLException("만기 예금 원금 반환 실패 #" + d.id() + ": " + back.error());
                if (d.interest() > 0L) Treasury.payOut(c, wallet, d.interest(),
                        "bank.interest", "만기 #" + d.id(), null, nowMs, treasury);
                // paid_at removes the deposit from later mature runs and from active.
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE bank_term_deposits SET paid_at=? WHERE id=?")) {
                    ps.setLong(1, nowMs); ps.setLong(2, d.id()); ps.executeUpdate();
                }
                AuditLog.record(c, nowMs, null, "은행", "bank.mature", d.player().toString(),
                        "id=#" + d.id() + " principal=" + d.principal() + " interest="
                                + d.interest() + " term=" + d.termMinutes() + "m");
                out.add(new Matured(d.player(), d.id(), d.principal(), d.interest(), d.termMinutes()));
            }
            return List.copyOf(out);
        });
    }

    /**
     * Returns the player's unpaid deposits in maturity order, which open counts against maxOpen
     * and the cap.
     */
    public static List<Deposit> active(Connection c, UUID player) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(SELECT
                + "WHERE player_uuid=? AND paid_at IS NULL ORDER BY matures_at, id")) { ps.setString(1, player.toString()); return read(ps); }
    }

    public static boolean legacyClosed(Connection c) throws SQLException {
        return Kv.getLong(c, LEGACY_CLOSED, 0L) >= 1L;
    }

    public static List<Closed> closeLegacy(Connection c, BankRules rules, long worldTick,
                                           long nowMs, Treasury.Policy treasury) throws Exception {
        return Tx.run(c, () -> {
            // Once the flag is set, repeat calls pay nothing and return an empty list.
            if (legacyClosed(c)) return List.of();
            List<Closed> out = new ArrayList<>(); long interest = 0L; long principal = 0L;
            for (Savings.Closed s : Savings.closeAll(c, rules, worldTick, nowMs, treasury)) {
                out.add(new Closed(s.player(), s.interest(), s.principal()));
                interest += s.interest(); principal += s.principal();
            }
            // The flag is set in the same transaction as the payouts.
            Kv.setLong(c, LEGACY_CLOSED, 1L);
            AuditLog.record(c, nowMs, null, "은행", "bank.legacy_close", null,
                    "accounts=" + out.size() + " principal=" + principal + " interest=" + interest);
            return List.copyOf(out);
        });
    }

    public static String label(int minutes) {
        // 2880 gives "2일", 120 gives "2시간" and 90 gives "90분".
        if (minutes % MINUTES_PER_DAY == 0L) return (minutes / MINUTES_PER_DAY) + "일";
        if (minutes % 60 == 0) return (minutes / 60) + "시간";
        return minutes + "분";
    }

    /**
     * Reads columns by position in SELECT's order.
     */
    private static List<Deposit> read(PreparedStatement ps) throws SQLException {
        List<Deposit> out = new ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(new Deposit(rs.getLong(1), UUID.fromString(rs.getString(2)),
                    rs.getLong(3), rs.getLong(4), rs.getInt(5), rs.getInt(6),
                    rs.getLong(7), rs.getLong(8)));
        }
        return out;
    }
}
