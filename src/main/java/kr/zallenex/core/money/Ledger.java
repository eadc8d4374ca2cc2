/*
 * Moves money between accounts and reads the ledger. `doTransfer` runs every check before writing,
 * then sets both balances and appends one ledger row; `transfer` wraps it in its own commit or
 * rollback, while `transferInTransaction` leaves that to the caller. The remaining methods page
 * through an account's history, total its inflow and outflow, list recent player recipients and
 * sum all balances.
 */
package kr.zallenex.core.money;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 원장과 송금 처리.
 *
 * 송금 한 건은 원장 행 한 줄과 양쪽 잔고 갱신으로 이루어지며, 양쪽 유효성을 다 검증한
 * 뒤에만 잔고를 건드린다.
 *
 * mint는 잔고 부족을 허용하는 유일한 계정이다.
 */
public final class Ledger {
    /** 원장 한 줄 + 양쪽 계정 소유 정보를 묶은 목록 SELECT의 공통 앞부분. */
    private static final String ENTRY_SELECT =
            "SELECT l.id, l.at, l.from_account, l.to_account, l.amount, l.reason, l.memo,"
                    + " fa.owner_type, fa.owner_id, ta.owner_type, ta.owner_id"
                    + " FROM ledger l"
                    + " JOIN accounts fa ON fa.id = l.from_account"
                    + " JOIN accounts ta ON ta.id = l.to_account ";

    private Ledger() {}

    /**
     * 송금 한 건을 자체 트랜잭션으로 처리한다. 성공하면 커밋, 실패하면 롤백한다.
     *
     * @param actor     송금을 일으킨 플레이어(시스템 작업이면 null)
     * @param requestId 멱등 키 — 같은 키의 원장 행이 이미 있으면 DUPLICATE 실패.
     */
    public static TransferResult transfer(Connection c, long fromAccount, long toAccount,
            long amount, String reason, String memo, UUID actor, UUID requestId, long now)
            throws SQLException {
        // The previous autocommit mode is saved so the finally block restores it on success,
        // failure and exception alike.
        boolean autoCommit = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            TransferResult result = doTransfer(c, fromAccount, toAccount, amount, reason, memo,
                    actor, requestId, now);
            // If the caller already had autocommit off, this commit or rollback also covers any
            // earlier uncommitted statements on the connection.
            if (result.ok()) {
                c.commit();
            } else {
                c.rollback();
            }
            return result;
        } catch (SQLException e) {
            // On a database error the rollback runs before the exception is rethrown.
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(autoCommit);
        }
    }

    /**
     * 이미 열린 트랜잭션 위에서 송금한다 — 커밋·롤백은 호출하는 쪽이 맡는다.
     */
    public static TransferResult transferInTransaction(Connection c, long fromAccount, long toAccount,
            long amount, String reason, String memo, UUID actor, UUID requestId, long now)
            throws SQLException {
        // All checks in doTransfer come before any write, so a failed result has changed nothing
        // the caller must undo.
        return doTransfer(c, fromAccount, toAccount, amount, reason, memo, actor, requestId, now);
    }

    private static TransferResult doTransfer(Connection c, long fromAccount, long toAccount,
            long amount, String reason, String memo, UUID actor, UUID requestId, long now)
            throws SQLException {
        // The duplicate check comes first, so a replayed request id reports DUPLICATE even when
        // other inputs would also fail.
        if (requestId != null && requestExists(c, requestId)) {
            return TransferResult.fail(TransferError.DUPLICATE);
        }
        // Rejects zero and negative amounts.
        if (amount < 1) {
            return TransferResult.fail(TransferError.INVALID_AMOUNT);
        }
        if (fromAccount == toAccount) {
            return TransferResult.fail(TransferError.SAME_ACCOUNT);
        }
        AccountRow from = load(c, fromAccount);
        AccountRow to = load(c, toAccount);
        if (from == null || to == null) {
            return TransferResult.fail(TransferError.NO_ACCOUNT);
        }
        // Only mint skips the balance check, so its balance can go negative: mint at 0 sending 500
        // ends at −500.
        boolean isMint = AccountType.MINT.name().equals(from.type);
        if (!isMint && from.balance < amount) {
            return TransferResult.fail(TransferError.INSUFFICIENT_FUNDS);
        }
        long fromAfter;
        long toAfter;
        // Exact arithmetic turns wraparound into OVERFLOW: a receiver at Long.MAX_VALUE − 10
        // getting 20 fails here before anything is written.
        try {
            fromAfter = Math.subtractExact(from.balance, amount);
            toAfter = Math.addExact(to.balance, amount);
        } catch (ArithmeticException overflow) {
            return TransferResult.fail(TransferError.OVERFLOW);
        }
        // Balances are set to the values computed from the rows read above, not incremented in
        // SQL.
        setBalance(c, fromAccount, fromAfter);
        setBalance(c, toAccount, toAfter);
        long id;
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO ledger(at, from_account, to_account, amount, reason, memo,"
                        + " actor_uuid, request_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, now);
            ps.setLong(2, fromAccount);
            ps.setLong(3, toAccount);
            ps.setLong(4, amount);
            ps.setString(5, reason);
            ps.setString(6, memo);
            ps.setString(7, actor == null ? null : actor.toString());
            ps.setString(8, requestId == null ? null : requestId.toString());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // The first generated key is taken as the new ledger row id.
                keys.next();
                id = keys.getLong(1);
            }
        }
        // A null error marks success; the result carries the ledger id and both new balances.
        return new TransferResult(null, id, fromAfter, toAfter);
    }

    /** 계정 거래 내역, 최신순 — 페이지 단위. */
    public static List<LedgerEntry> history(Connection c, long accountId, HistoryFilter filter,
            int page, int pageSize) throws SQLException {
        // Pages start at 0: page 2 with size 10 reads offset 20.
        return historyRange(c, accountId, filter, page * pageSize, pageSize);
    }

    /** 계정 거래 내역, 최신순 — {@code [offset, offset+limit)} 창만 가져온다. */
    public static List<LedgerEntry> historyRange(Connection c, long accountId, HistoryFilter filter,
            int offset, int limit) throws SQLException {
        // IN/OUT의 "? = ?"는 항상 참인 자리 채우기다 — 계정 id를 세 번 묶는다.
        String where = switch (filter) {
            case ALL -> "WHERE (l.from_account = ? OR l.to_account = ?) ";
            case IN -> "WHERE l.to_account = ? AND ? = ? ";
            case OUT -> "WHERE l.from_account = ? AND ? = ? ";
        };
        List<LedgerEntry> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                ENTRY_SELECT + where + "ORDER BY l.at DESC, l.id DESC LIMIT ? OFFSET ?")) {
            // Binding order matches the WHERE text: ALL takes the id twice, IN and OUT take it
            // three times, then limit and offset follow.
            int i = 1;
            ps.setLong(i++, accountId);
            ps.setLong(i++, accountId);
            if (filter != HistoryFilter.ALL) ps.setLong(i++, accountId);
            ps.setInt(i++, limit);
            ps.setInt(i, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // An entry counts as incoming when this account is the receiver; the
                    // counterparty is then read from the sender's owner columns, otherwise from
                    // the receiver's.
                    long to = rs.getLong(4);
                    boolean incoming = to == accountId;
                    String ctyType = incoming ? rs.getString(8) : rs.getString(10);
                    String ctyOwner = incoming ? rs.getString(9) : rs.getString(11);
                    // Only a PLAYER counterparty becomes a UUID; system and other accounts give
                    // null.
                    UUID counterparty = AccountType.PLAYER.name().equals(ctyType)
                            ? UUID.fromString(ctyOwner) : null;
                    out.add(new LedgerEntry(rs.getLong(1), rs.getLong(2), rs.getLong(3), to,
                            rs.getLong(5), rs.getString(6), rs.getString(7), counterparty, incoming));
                }
            }
        }
        return out;
    }

    /** sinceMs 이후 이 계정의 입금 합과 지출 합. */
    public static FlowSummary summary(Connection c, long accountId, long sinceMs) throws SQLException {
        // Inflow sums rows where this account receives, outflow rows where it sends; the time
        // bound includes sinceMs itself.
        return new FlowSummary(sum(c, "to_account", accountId, sinceMs),
                sum(c, "from_account", accountId, sinceMs));
    }

    /** 이 계정이 최근 돈을 보낸 플레이어들, 마지막 송금이 최신인 순. */
    public static List<UUID> recentCounterparties(Connection c, long accountId, int limit)
            throws SQLException {
        List<UUID> out = new ArrayList<>();
        // Groups by recipient owner and orders by the highest ledger id, so recency follows row id
        // rather than timestamp; only player recipients are listed.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT ta.owner_id, MAX(l.id) AS last FROM ledger l"
                        + " JOIN accounts ta ON ta.id = l.to_account"
                        + " WHERE l.from_account = ? AND ta.owner_type = 'PLAYER'"
                        + " GROUP BY ta.owner_id ORDER BY last DESC LIMIT ?")) {
            ps.setLong(1, accountId);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(UUID.fromString(rs.getString(1)));
                }
            }
        }
        return out;
    }

    /** 모든 계정 잔고의 합. */
    public static long integritySum(Connection c) throws SQLException {
        // Every transfer here subtracts and adds the same amount, so transfers alone leave this
        // sum unchanged; mint's negative balance offsets money it has issued.
        try (PreparedStatement ps = c
                .prepareStatement("SELECT COALESCE(SUM(balance), 0) FROM accounts");
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * column is concatenated into the SQL; summary passes only the literals to_account and
     * from_account.
     */
    private static long sum(Connection c, String column, long accountId, long sinceMs)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COALESCE(SUM(amount), 0) FROM ledger WHERE " + column + " = ? AND at >= ?")) {
            ps.setLong(1, accountId);
            ps.setLong(2, sinceMs);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * Any ledger row carrying this request id counts, whatever its accounts or amount.
     */
    private static boolean requestExists(Connection c, UUID requestId) throws SQLException {
        try (PreparedStatement ps = c
                .prepareStatement("SELECT 1 FROM ledger WHERE request_id = ?")) {
            ps.setString(1, requestId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * type holds the stored owner_type string, compared against enum names.
     */
    private record AccountRow(String type, long balance) { }

    private static AccountRow load(Connection c, long accountId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT owner_type, balance FROM accounts WHERE id = ?")) {
            ps.setLong(1, accountId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new AccountRow(rs.getString(1), rs.getLong(2)) : null;
            }
        }
    }

    /**
     * Writes an absolute balance; callers compute the new value first.
     */
    private static void setBalance(Connection c, long accountId, long balance) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE accounts SET balance = ? WHERE id = ?")) {
            ps.setLong(1, balance);
            ps.setLong(2, accountId);
            ps.executeUpdate();
        }
    }
}
