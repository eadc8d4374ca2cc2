/*
 * Keeps each player's free savings account as a bank_savings row that holds the interest day, that
 * day's lowest balance and unpaid interest, joined with the ledger balance stored in accounts.
 * Reads go through the shared SELECT and read, and writes go through save, which never writes the
 * balance. Position.rollover turns elapsed days into pending interest. move rolls over before
 * applying a transfer, payInterest pays pending interest in bounded amounts, and closeAll and
 * migrateWorldTime rewrite every row. All methods use the caller's Connection, and only move opens
 * its own transaction through Tx.run.
 */
package kr.zallenex.core.bank;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.TransferResult;
import kr.zallenex.core.money.Treasury;
import kr.zallenex.core.time.WorldTime;

/** 플레이어별 자유 입출금 계좌와 일별 미지급 이자. */
final class Savings {
    /**
     * The text block ends in a newline, so callers append WHERE or ORDER BY directly; balance
     * comes from the joined ledger account, not from bank_savings.
     */
    private static final String SELECT = """
            SELECT s.player_uuid, s.account_id, s.interest_day, s.minimum_balance, s.pending, a.balance
            FROM bank_savings s JOIN accounts a ON a.id=s.account_id
            """;

    private Savings() { }

    /**
     * One row's state: day is the interest day being tracked, minimum is the lowest balance seen
     * on that day, and pending is interest earned but not yet paid.
     */
    private record Position(UUID player, long account, long day, long minimum, long pending, long balance) {
        /**
         * Accrues interest for each day from day up to, but not including, today. The tracked day
         * earns on its minimum, and each later skipped day earns on balance because nothing
         * changed it. Example: day 5, today 8, minimum 400, balance 1000 adds interestOn(400) plus
         * 2 × interestOn(1000) and yields day 8 with minimum 1000. A today at or before day
         * returns the same instance.
         */
        Position rollover(long today, BankRules rules) {
            if (today <= day) return this;
            long skipped = today - day - 1L;
            long daily = rules.interestOn(balance);
            // Java 산술은 넘칠 때 예외 없이 감싸지므로 건너뛴 날의 이자는 Long.MAX_VALUE로 포화시킨다.
            long laterInterest = skipped > 0L && daily > Long.MAX_VALUE / skipped
                    ? Long.MAX_VALUE
                    : skipped * daily;
            long unpaid = saturatingAdd(saturatingAdd(pending, rules.interestOn(minimum)), laterInterest);
            // The new day starts with its minimum equal to the current balance.
            return new Position(player, account, today, balance, unpaid, balance);
        }

        /**
         * Lowers the day's minimum on a withdrawal but never raises it, so a deposit earns nothing
         * for the current day and counts from the following day.
         */
        Position withBalance(long newBalance) {
            return new Position(player, account, day, Math.min(minimum, newBalance), pending, newBalance);
        }

        /**
         * Callers pass at most the current pending amount.
         */
        Position paid(long amount) {
            return new Position(player, account, day, minimum, pending - amount, balance);
        }
    }

    /**
     * A player without a savings row has a balance of 0.
     */
    static long balance(Connection c, UUID player) throws SQLException {
        Position position = load(c, player);
        return position == null ? 0L : position.balance();
    }

    /**
     * Returns the existing account id; otherwise creates a SAVINGS ledger account keyed by the
     * UUID string and stores a zeroed row dated today.
     */
    static long account(Connection c, UUID player, long today, long nowMs) throws SQLException {
        Position position = load(c, player);
        if (position != null) return position.account();
        long account = Accounts.account(c, AccountType.SAVINGS, player.toString(), nowMs);
        save(c, new Position(player, account, today, 0L, 0L, 0L));
        return account;
    }

    record Closed(UUID player, long interest, long principal) { }

    /** 모든 예금 계좌의 원금과 미지급 이자를 지갑으로 정산하고 닫는다. */
    static List<Closed> closeAll(Connection c, BankRules rules, long worldTick, long nowMs,
                                 Treasury.Policy treasury) throws SQLException {
        long today = WorldTime.day(worldTick);
        List<Closed> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(SELECT + "ORDER BY s.player_uuid")) {
            for (Position old : positions(ps)) {
                // The target day is the day after max(today, stored day), so it is always past the
                // stored day and rollover always counts the stored day's minimum plus any skipped
                // days.
                Position p = old.rollover(Math.max(today, old.day()) + 1L, rules);
                long wallet = Accounts.playerAccount(c, old.player(), nowMs);
                long interest = Math.max(0L, p.pending());
                if (interest > 0L) {
                    Treasury.payOut(c, wallet, interest, "bank.interest", "예금 정리", null, nowMs, treasury);
                }
                // Principal is re-read from the ledger and moved in full; a failed transfer throws
                // before the row is reset.
                long principal = Math.max(0L, Accounts.balance(c, old.account()));
                if (principal > 0L) {
                    TransferResult r = Ledger.transferInTransaction(c, old.account(), wallet, principal,
                            "bank.withdraw", "예금 정리", null, null, nowMs);
                    if (!r.ok()) throw new SQLException("예금 정리 실패: " + r.error());
                }
                // 계좌 행은 지우지 않고 0으로 초기화한다.
                save(c, new Position(old.player(), old.account(), today, 0L, 0L, 0L));
                // Accounts with nothing paid are still reset but are left out of the result.
                if (interest > 0L || principal > 0L)
                    out.add(new Closed(old.player(), interest, principal));
            }
        }
        return out;
    }

    /** 예전 날짜 기준 계좌를 Minecraft 월드 일자로 옮기고 그때까지 쌓인 미지급 이자를 보존한다. */
    static void migrateWorldTime(Connection c, BankRules rules, long legacyDay, long worldTick)
            throws SQLException {
        long today = WorldTime.day(worldTick);
        // At an exact day boundary the whole world day lies ahead, so the current balance counts
        // as its minimum; mid-day a minimum of 0 makes the partial day earn nothing.
        boolean startsAtBoundary = worldTick % WorldTime.TICKS_PER_DAY == 0L;
        try (PreparedStatement ps = c.prepareStatement(SELECT)) {
            for (Position old : positions(ps)) {
                // Interest is accrued in the old day numbering up to legacyDay, then the row is
                // re-dated to the world day with that pending amount kept.
                Position earned = old.rollover(legacyDay, rules);
                long minimum = startsAtBoundary ? old.balance() : 0L;
                save(c, new Position(old.player(), old.account(), today, minimum,
                        earned.pending(), old.balance()));
            }
        }
    }

    /**
     * Deposits move wallet to savings and withdrawals move savings to wallet, both inside one
     * transaction; an amount below 1 is rejected before it starts.
     */
    static Bank.Result move(Connection c, UUID player, long amount, BankRules rules,
                            long worldTick, long nowMs, boolean deposit) throws Exception {
        if (amount < 1L) return Bank.Result.INVALID_AMOUNT;
        return Tx.run(c, () -> {
            Position position = load(c, player);
            long wallet = Accounts.playerAccount(c, player, nowMs);
            long today = WorldTime.day(worldTick);
            if (position == null) {
                // 계좌가 없으면 입금만 허용하고, 지갑 잔액이 충분할 때만 계좌를 만든다.
                if (!deposit || Accounts.balance(c, wallet) < amount) return Bank.Result.INSUFFICIENT_FUNDS;
                long account = Accounts.account(c, AccountType.SAVINGS, player.toString(), nowMs);
                // The new account's row is written only by the save after a successful transfer.
                position = new Position(player, account, today, 0L, 0L, 0L);
            }
            long from = deposit ? wallet : position.account();
            long to = deposit ? position.account() : wallet;
            String reason = deposit ? "bank.deposit" : "bank.withdraw";
            TransferResult moved = Ledger.transferInTransaction(c, from, to, amount, reason,
                    null, player, null, nowMs);
            if (!moved.ok()) return Bank.transferFailure(moved);
            // The savings side of the transfer gives the new account balance.
            long newBalance = deposit ? moved.toBalance() : moved.fromBalance();
            // Rollover must come first: past days accrue on the balance loaded before the
            // transfer, and only then does a withdrawal lower today's minimum. In the reverse
            // order a withdrawal would cut interest already earned.
            save(c, position.rollover(today, rules).withBalance(newBalance));
            Bank.audit(c, player, reason, amount, null, nowMs);
            return Bank.Result.OK;
        });
    }

    static List<Bank.Event> payInterest(Connection c, BankRules rules, long worldTick,
                                        long nowMs, Treasury.Policy treasury) throws SQLException {
        long today = WorldTime.day(worldTick);
        List<Bank.Event> events = new ArrayList<>();
        long mint = Accounts.system(c, AccountType.MINT);
        for (Position previous : due(c, today)) {
            Position position = previous.rollover(today, rules);
            // Rows whose stored day is later than today are not paid.
            if (position.pending() > 0L && today >= position.day()) {
                long wallet = Accounts.playerAccount(c, position.player(), nowMs);
                // 지갑과 발행 계좌의 한도 안에서만 지급하고, 남은 이자는 다음 지급 때 다시 시도한다.
                long walletSpace = Long.MAX_VALUE - Accounts.balance(c, wallet);
                long mintBalance = Accounts.balance(c, mint);
                // A negative mint balance can fall only as far as Long.MIN_VALUE, so capacity is
                // the distance to it: -100 gives Long.MAX_VALUE - 99. walletSpace likewise keeps
                // the credited wallet at or below Long.MAX_VALUE.
                long mintCapacity = mintBalance < 0L ? mintBalance - Long.MIN_VALUE : Long.MAX_VALUE;
                long amount = Math.min(position.pending(),
                        Math.min(walletSpace, mintCapacity));
                if (amount > 0L) {
                    String reason = "bank.interest";
                    Treasury.payOut(c, wallet, amount, reason, null, null, nowMs, treasury);
                    UUID player = position.player();
                    AuditLog.record(c, nowMs, null, "은행", reason, player.toString(),
                            "amount=" + amount);
                    events.add(new Bank.Event(player, Bank.Kind.INTEREST, amount, null));
                    position = position.paid(amount);
                }
            }
            // Writes only rows that the rollover or payment changed.
            if (!position.equals(previous)) save(c, position);
        }
        return events;
    }

    /**
     * Returns Long.MAX_VALUE when a + b would pass it.
     */
    private static long saturatingAdd(long a, long b) {
        return b > Long.MAX_VALUE - a ? Long.MAX_VALUE : a + b;
    }

    /**
     * Selects rows that still have a past day to roll over or unpaid interest, in player order.
     */
    private static List<Position> due(Connection c, long today) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(SELECT +
                "WHERE s.interest_day < ? OR s.pending > 0 ORDER BY s.player_uuid")) {
            ps.setLong(1, today);
            return positions(ps);
        }
    }

    private static List<Position> positions(PreparedStatement ps) throws SQLException {
        List<Position> result = new ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) { while (rs.next()) result.add(read(rs)); }
        return result;
    }

    /**
     * Returns null when the player has no savings row.
     */
    private static Position load(Connection c, UUID player) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(SELECT + "WHERE s.player_uuid=?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? read(rs) : null;
            }
        }
    }

    private static Position read(ResultSet rs) throws SQLException {
        return new Position(UUID.fromString(rs.getString("player_uuid")), rs.getLong("account_id"),
                rs.getLong("interest_day"), rs.getLong("minimum_balance"),
                rs.getLong("pending"), rs.getLong("balance"));
    }

    /**
     * Upserts by player. On conflict only day, minimum and pending change, so account_id is fixed
     * at first insert and the balance stays solely in the ledger.
     */
    private static void save(Connection c, Position p) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("""
                INSERT INTO bank_savings(player_uuid, account_id, interest_day, minimum_balance, pending)
                VALUES (?, ?, ?, ?, ?)
                ON CONFLICT(player_uuid) DO UPDATE SET interest_day=excluded.interest_day,
                    minimum_balance=excluded.minimum_balance, pending=excluded.pending
                """)) {
            ps.setString(1, p.player().toString());
            ps.setLong(2, p.account()); ps.setLong(3, p.day()); ps.setLong(4, p.minimum());
            ps.setLong(5, p.pending()); ps.executeUpdate();
        }
    }
}
