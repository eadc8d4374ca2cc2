/*
 * Stores bug reports and suggestions in one bug_reports table, told apart by the kind column, and
 * pays a reward when a report is confirmed. The shorter create, list, total and countOpen
 * overloads fill in BUG and, for create, a public post, then delegate to the fuller versions.
 * Reads select the columns in COLS order and pass each row to read, which maps positions back to
 * BugReport fields. review is the only change after creation: inside one Tx.run block it moves an
 * OPEN row to CONFIRMED or REJECTED and, when a positive reward applies, transfers money from the
 * treasury or mint account to the reporter's player account.
 */
package kr.zallenex.core.bug;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import kr.zallenex.core.db.Tx;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.TransferResult;

/**
 * 버그 게시물 저장소(순수 SQL 층, 접속/스레딩은 호출부 책임). {@code bug_reports} 한 테이블을
 * {@code kind}(BUG/IDEA 컬럼)로 구분한다.
 */
public final class BugReports {
    /** 제목/본문 최대 길이. */
    public static final int MAX_TITLE = 40;
    public static final int MAX_BODY = 1000;
    /**
     * read depends on this order by position. The private column holds the hidden flag as 1 or 0.
     */
    private static final String COLS = "id, reporter, title, body, at, status, reviewer, reviewed_at, reward, note, kind, private";

    /** 심사 결과: 정상 처리 / 게시물 없음 / 이미 심사됨(이중 지급 방지 가드). */
    public enum Review { OK, NOT_FOUND, ALREADY_REVIEWED }

    private BugReports() {}

    /** 접수 — 버그 구분. 빈 제목이나 길이 초과는 접수하지 않는다(빈 Optional). */
    public static Optional<Long> create(Connection c, UUID reporter, String title, String body, long now) throws SQLException {
        return create(c, BugKind.BUG, reporter, title, body, now);
    }

    /** 접수 — 지정한 구분, 공개 글. 빈 제목이나 길이 초과는 접수하지 않는다(빈 Optional). */
    public static Optional<Long> create(Connection c, BugKind kind, UUID reporter, String title, String body,
                                        long now) throws SQLException {
        return create(c, kind, reporter, title, body, false, now);
    }

    /** 접수 — 비공개(hidden) 지정 가능. 반환: 새 게시물 id. */
    public static Optional<Long> create(Connection c, BugKind kind, UUID reporter, String title, String body,
                                        boolean hidden, long now) throws SQLException {
        // A null title or body counts as empty, and both are stripped before the length checks, so
        // "  bug  " is stored as "bug".
        String t = title == null ? "" : title.strip();
        String b = body == null ? "" : body.strip();
        // After stripping, the title must be 1 to 40 characters. The body may be empty but may
        // hold at most 1000. Lengths are String lengths in UTF-16 units.
        if (t.isEmpty() || t.length() > MAX_TITLE || b.length() > MAX_BODY) return Optional.empty();
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO bug_reports(reporter, title, body, at, kind, private) VALUES (?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, reporter.toString());
            ps.setString(2, t);
            ps.setString(3, b);
            ps.setLong(4, now);
            ps.setString(5, kind.name());
            // Stored as an integer, and read turns any nonzero value back into true.
            ps.setInt(6, hidden ? 1 : 0);
            ps.executeUpdate();
            // The first generated key is taken as the new row's id.
            try (ResultSet k = ps.getGeneratedKeys()) {
                k.next();
                return Optional.of(k.getLong(1));
            }
        }
    }

    /** 최신순 페이지 조회 — 버그 구분. */
    public static List<BugReport> list(Connection c, int limit, int offset) throws SQLException {
        return list(c, BugKind.BUG, limit, offset);
    }

    /** 최신순 페이지 조회 — 지정한 구분. */
    public static List<BugReport> list(Connection c, BugKind kind, int limit, int offset) throws SQLException {
        List<BugReport> l = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + COLS + " FROM bug_reports WHERE kind = ? ORDER BY at DESC, id DESC LIMIT ? OFFSET ?")) {
            ps.setString(1, kind.name());
            ps.setInt(2, limit);
            ps.setInt(3, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) l.add(read(rs));
            }
        }
        return l;
    }

    public static Optional<BugReport> get(Connection c, long id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + COLS + " FROM bug_reports WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(read(rs)) : Optional.empty();
            }
        }
    }

    /** 누적 게시물 수 — 버그 구분. */
    public static int total(Connection c) throws SQLException {
        return total(c, BugKind.BUG);
    }

    /** 누적 게시물 수 — 지정한 구분. */
    public static int total(Connection c, BugKind kind) throws SQLException {
        // The kind name is placed into the SQL text as a quoted literal instead of a bound
        // parameter.
        return count(c, "SELECT COUNT(*) FROM bug_reports WHERE kind = '" + kind.name() + "'");
    }

    /**
     * Counts BUG posts still in OPEN status, that is, awaiting review.
     */
    public static int countOpen(Connection c) throws SQLException {
        return countOpen(c, BugKind.BUG);
    }

    public static int countOpen(Connection c, BugKind kind) throws SQLException {
        return count(c, "SELECT COUNT(*) FROM bug_reports WHERE status = 'OPEN' AND kind = '" + kind.name() + "'");
    }

    /** {@code since}(epoch ms) 이후 해당 제보자({@code reporter})의 게시물 수(구분 무관). */
    public static int countSince(Connection c, UUID reporter, long since) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(*) FROM bug_reports WHERE reporter = ? AND at >= ?")) {
            ps.setString(1, reporter.toString());
            ps.setLong(2, since);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * 심사. 단일 트랜잭션: {@code OPEN} 상태일 때만 확정/반려 갱신 → 확정이고 보상이 있으면
     * 지급한다. 두 관리자가 동시에 눌러도 한쪽만 갱신되므로 보상은 1회만 나간다.
     * 보상 재원: 국고(TREASURY) 잔액이 충분하면 국고에서, 아니면 MINT 계정에서.
     */
    public static Review review(Connection c, long id, UUID reviewer, boolean confirmed,
                                long reward, String note, long now) throws Exception {
        return Tx.run(c, () -> {
            // Reading the post first lets a missing id return NOT_FOUND, which the guarded update
            // below could not tell apart from an already reviewed post.
            Optional<BugReport> cur = get(c, id);
            if (cur.isEmpty()) return Review.NOT_FOUND;
            // Rejections pay nothing, and a negative reward is clamped to zero: a confirmation
            // with reward -50 stores 0 and skips the transfer.
            long pay = confirmed ? Math.max(0L, reward) : 0L;
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE bug_reports SET status = ?, reviewer = ?, reviewed_at = ?, reward = ?, note = ?"
                            + " WHERE id = ? AND status = 'OPEN'")) {
                ps.setString(1, (confirmed ? BugStatus.CONFIRMED : BugStatus.REJECTED).name());
                ps.setString(2, reviewer == null ? null : reviewer.toString());
                ps.setLong(3, now);
                ps.setLong(4, pay);
                // A null note is saved as an empty string, and a null reviewer is saved as SQL
                // NULL.
                ps.setString(5, note == null ? "" : note.strip());
                ps.setLong(6, id);
                if (ps.executeUpdate() == 0) return Review.ALREADY_REVIEWED; // 선행 호출이 이미 심사 완료
            }
            if (pay > 0) {
                long treasury = Accounts.system(c, AccountType.TREASURY);
                // The treasury pays when its balance is at least the reward. With 300 in the
                // treasury, a reward of 300 comes from the treasury and a reward of 500 comes from
                // MINT.
                long from = Accounts.balance(c, treasury) >= pay ? treasury : Accounts.system(c, AccountType.MINT);
                TransferResult t = Ledger.transferInTransaction(c, from,
                        Accounts.playerAccount(c, cur.get().reporter(), now), pay,
                        "bug.reward", "#" + id, reviewer, null, now);
                // A failed transfer leaves Tx.run as an IllegalStateException instead of returning
                // a Review value.
                if (!t.ok()) throw new IllegalStateException("버그 보상 지급 실패: " + t.error());
            }
            return Review.OK;
        });
    }

    /**
     * Returns the first column of the first row, or 0 when the query yields no row.
     */
    private static int count(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    private static BugReport read(ResultSet rs) throws SQLException {
        // reviewer is NULL until a post is reviewed, so it maps to a null UUID, and getLong reads
        // a NULL reviewed_at as 0.
        String rv = rs.getString(7);
        return new BugReport(rs.getLong(1), UUID.fromString(rs.getString(2)), rs.getString(3),
                rs.getString(4), rs.getLong(5), BugStatus.valueOf(rs.getString(6)),
                rv == null ? null : UUID.fromString(rv), rs.getLong(8), rs.getLong(9),
                rs.getString(10), BugKind.valueOf(rs.getString(11)), rs.getInt(12) != 0);
    }
}
