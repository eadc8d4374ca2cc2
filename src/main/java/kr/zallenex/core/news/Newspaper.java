/*
 * Builds a weekly economy news issue from database history over a half-open time window [from,
 * to), stores it, and reads it back. The issue is stored as ordered lines of section, i18n key and
 * arguments rather than as rendered text. publish calls build, which runs six section queries in a
 * fixed order; each query appends Line records to one shared list. publish then numbers the issue
 * as the current maximum plus one, inserts the header, and batch-inserts the lines with their
 * position. lines reverses this by splitting the stored argument string. previousEdition and
 * nextEdition compute publishing times on the Seoul clock.
 */
package kr.zallenex.core.news;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

/**
 * 주간 신문. 경제 팩트만 취재한다.
 *
 * 기사는 i18n 키와 인자(args)로 저장되고 발행 시점이 아니라 읽을 때 렌더된다.
 */
public final class Newspaper {

    /**
     * The weekday and hour given to previousEdition are read as local time in this zone, and
     * nextEdition adds its week in this zone too.
     */
    public static final ZoneId ZONE = ZoneId.of("Asia/Seoul");

    private Newspaper() {}

    /** 기사 한 줄: 섹션, i18n 키, 인자. */
    public record Line(String section, String key, java.util.List<String> args) {}

    /**
     * id is the generated database key that links lines to the issue, while no is the public issue
     * number; periodStart and periodEnd are the epoch-millisecond window passed to build.
     */
    public record Issue(long id, int no, long periodStart, long periodEnd, long at) {}

    /** {@code at} 시점 또는 그 이전의 가장 최근 호수 발행 시각. */
    public static long previousEdition(int dayOfWeek, int hour, long atEpochMs) {
        ZonedDateTime at = Instant.ofEpochMilli(atEpochMs).atZone(ZONE);
        ZonedDateTime last = at.with(TemporalAdjusters.previousOrSame(DayOfWeek.of(dayOfWeek)))
                .withHour(hour).withMinute(0).withSecond(0).withNano(0);
        // previousOrSame can land later on the same day, so a week is subtracted. For example,
        // with Monday 09:00 and at = Monday 08:00, the candidate Monday 09:00 is after at, and the
        // result is the previous Monday 09:00. At Monday 09:00 exactly, the candidate is kept.
        if (last.isAfter(at)) last = last.minusWeeks(1);
        return last.toInstant().toEpochMilli();
    }

    /** 직전 발행 시각에서 한 주 뒤인 다음 발행 시각. */
    public static long nextEdition(long lastPublished) {
        // Adding the week on the zoned time keeps the same local wall-clock hour.
        return Instant.ofEpochMilli(lastPublished).atZone(ZONE).plusWeeks(1).toInstant().toEpochMilli();
    }

    /**
     * 기간 [from, to)의 경제 기사. 쓸 기사가 하나도 없으면 "quiet" 한 줄을 낸다.
     */
    public static List<Line> build(Connection db, long from, long to) throws SQLException {
        // Sections are appended in this call order, and publish stores that order as ord, so
        // readers see economy first and tax last.
        List<Line> out = new ArrayList<>();
        economy(db, from, to, out);
        rich(db, from, to, out);
        items(db, from, to, out);
        land(db, from, to, out);
        people(db, from, to, out);
        tax(db, from, to, out);

        // The quiet line appears only when every one of the six sections added nothing.
        if (out.isEmpty()) out.add(new Line("quiet", "quiet", List.of()));
        return out;
    }

    private static void economy(Connection db, long from, long to, List<Line> out) throws SQLException {
        // These take the earliest and latest snapshot inside the window. If there is only one
        // snapshot, both queries return it and every change below is 0.
        long[] first = econ(db, "SELECT index_bps, treasury, circulating FROM econ_history WHERE at >= ? AND at < ? ORDER BY at LIMIT 1", from, to);
        long[] last = econ(db, "SELECT index_bps, treasury, circulating FROM econ_history WHERE at >= ? AND at < ? ORDER BY at DESC LIMIT 1", from, to);
        // With no snapshot in the window, the whole economy section is skipped.
        if (first == null || last == null) return;

        // The index line needs both index values to be positive, but treasury and circulating are
        // always reported once snapshots exist. Each line carries the latest value followed by the
        // change over the window.
        if (last[0] > 0 && first[0] > 0) {
            out.add(new Line("economy", "index", java.util.List.of(s(last[0]), s(last[0] - first[0]))));
        }
        out.add(new Line("economy", "treasury", java.util.List.of(s(last[1]), s(last[1] - first[1]))));
        out.add(new Line("economy", "circulating", java.util.List.of(s(last[2]), s(last[2] - first[2]))));
    }

    private static long[] econ(Connection db, String sql, long from, long to) throws SQLException {
        try (var ps = db.prepareStatement(sql)) {
            ps.setLong(1, from); ps.setLong(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns index, treasury and circulating in that column order, or null when the
                // window has no row.
                return rs.next() ? new long[]{rs.getLong(1), rs.getLong(2), rs.getLong(3)} : null;
            }
        }
    }

    private static void rich(Connection db, long from, long to, List<Line> out) throws SQLException {
        // 기간 안의 첫 값과 마지막 값의 차이로 증가분을 낸다. 스냅샷이 한 번뿐이면 증가분은 0이다.
        String sql = """
                WITH w AS (SELECT h.uuid, h.total, e.at FROM econ_player_history h JOIN econ_history e ON e.world_tick = h.world_tick
                           WHERE e.at >= ? AND e.at < ?),
                     f AS (SELECT uuid, total FROM w w1 WHERE at = (SELECT MIN(at) FROM w w2 WHERE w2.uuid = w1.uuid)),
                     l AS (SELECT uuid, total FROM w w1 WHERE at = (SELECT MAX(at) FROM w w2 WHERE w2.uuid = w1.uuid))
                SELECT COALESCE(p.name, l.uuid), l.total, l.total - f.total FROM l JOIN f ON f.uuid = l.uuid
                LEFT JOIN players p ON p.uuid = l.uuid ORDER BY l.total DESC, l.uuid LIMIT 5
                """;
        // Only players with at least one snapshot in the window appear. Rows are the top five by
        // latest total, with ties ordered by uuid, and an unnamed player is shown by uuid.
        try (var ps = db.prepareStatement(sql)) {
            ps.setLong(1, from); ps.setLong(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                int rank = 1;
                // The rank is the row position, starting at 1, so tied totals still get distinct
                // ranks.
                while (rs.next()) {
                    out.add(new Line("rich", "rich.row", java.util.List.of(s(rank++), rs.getString(1), s(rs.getLong(2)), s(rs.getLong(3)))));
                }
            }
        }
    }

    private static void items(Connection db, long from, long to, List<Line> out) throws SQLException {
        // 아이템별 기간 첫 체결가와 마지막 체결가. 한 건뿐인 아이템은 등락을 말할 수 없다.
        String sql = """
                WITH w AS (SELECT item_id, at, price FROM market_history WHERE at >= ? AND at < ?),
                     m AS (SELECT item_id, MIN(at) AS a0, MAX(at) AS a1 FROM w GROUP BY item_id HAVING COUNT(*) >= 2)
                SELECT m.item_id, (SELECT price FROM w WHERE w.item_id = m.item_id AND w.at = m.a0 LIMIT 1) AS p0,
                       (SELECT price FROM w WHERE w.item_id = m.item_id AND w.at = m.a1 LIMIT 1) AS p1 FROM m
                """;
        // Each entry holds the change in basis points, the last price, and an index into ids,
        // because the long array cannot hold the item id string.
        java.util.List<long[]> moves = new java.util.ArrayList<>();
        java.util.List<String> ids = new java.util.ArrayList<>();
        try (var ps = db.prepareStatement(sql)) {
            ps.setLong(1, from); ps.setLong(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long p0 = rs.getLong(2), p1 = rs.getLong(3);
                    // A first price of zero or below would break the division, and an unchanged
                    // price is not news. For example, p0=200 and p1=230 give 30*10000/200 = 1500
                    // bp, reported with price 230.
                    if (p0 <= 0 || p1 == p0) continue;
                    ids.add(rs.getString(1));
                    //  등락률 = (p1-p0)*10000/p0 — bp(1/100%) 단위의 정수로 비교한다.
                    moves.add(new long[]{(p1 - p0) * 10000 / p0, p1, ids.size() - 1});
                }
            }
        }
        // Sorting descending lets the gainers stream take the three largest positive moves
        // directly.
        moves.sort((x, y) -> Long.compare(y[0], x[0]));
        moves.stream().filter(m -> m[0] > 0).limit(3)
                .forEach(m -> out.add(new Line("items", "item.up",
                        java.util.List.of(ids.get((int) m[2]), s(m[0]), s(m[1])))));
        // Losers are re-sorted ascending so that the steepest drop, the most negative value, comes
        // first.
        moves.stream().filter(m -> m[0] < 0).sorted((x, y) -> Long.compare(x[0], y[0])).limit(3)
                .forEach(m -> out.add(new Line("items", "item.down",
                        java.util.List.of(ids.get((int) m[2]), s(m[0]), s(m[1])))));

        // 거래량은 건수가 아니라 수량 합계로 본다.
        try (var ps = db.prepareStatement("SELECT item_id, SUM(qty) FROM market_trades "
                + "WHERE at >= ? AND at < ? GROUP BY item_id ORDER BY 2 DESC, item_id LIMIT 3")) {
            ps.setLong(1, from); ps.setLong(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new Line("items", "item.volume", java.util.List.of(rs.getString(1), s(rs.getLong(2)))));
                }
            }
        }
    }

    private static void land(Connection db, long from, long to, List<Line> out) throws SQLException {
        // COUNT always yields one row, so the real test is the count; MAX is defaulted to 0 for
        // the empty case.
        try (var ps = db.prepareStatement("SELECT COUNT(*), COALESCE(MAX(price), 0) FROM land_sales WHERE at >= ? AND at < ?")) {
            ps.setLong(1, from); ps.setLong(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getLong(1) > 0) {
                    out.add(new Line("land", "land.sales", java.util.List.of(s(rs.getLong(1)), s(rs.getLong(2)))));
                }
            }
        }
    }

    private static void people(Connection db, long from, long to, List<Line> out) throws SQLException {
        // Lists up to ten players whose first visit falls in the window, earliest first.
        try (var ps = db.prepareStatement("SELECT name FROM players WHERE first_seen >= ? AND first_seen < ? ORDER BY first_seen LIMIT 10")) {
            ps.setLong(1, from); ps.setLong(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(new Line("people", "newcomer", java.util.List.of(rs.getString(1))));
            }
        }
        // 기부 순위 상위 3명. 이름이 없으면 계정 소유자 id를 쓴다.
        try (var ps = db.prepareStatement("""
                SELECT COALESCE(p.name, f.owner_id), SUM(l.amount) FROM ledger l
                JOIN accounts f ON f.id = l.from_account LEFT JOIN players p ON p.uuid = f.owner_id
                WHERE f.owner_type = 'PLAYER' AND l.reason IN ('donation.treasury', 'donation.newbie')
                  AND l.at >= ? AND l.at < ? GROUP BY f.owner_id ORDER BY 2 DESC LIMIT 3
                """)) {
            ps.setLong(1, from); ps.setLong(2, to);
            try (ResultSet rs = ps.executeQuery()) {
                int rank = 1;
                while (rs.next()) {
                    out.add(new Line("people", "donor.row", java.util.List.of(s(rank++), rs.getString(1), s(rs.getLong(2)))));
                }
            }
        }
    }

    private static void tax(Connection db, long from, long to, List<Line> out) throws SQLException {
        // Collected tax is money paid into treasury-owned accounts under any tax.* reason other
        // than the refund reason.
        long collected = sum(db, "SELECT COALESCE(SUM(l.amount), 0) FROM ledger l JOIN accounts t ON t.id = l.to_account "
                + "WHERE t.owner_type = 'TREASURY' AND l.reason LIKE 'tax.%' AND l.reason <> 'tax.refund' AND l.at >= ? AND l.at < ?", from, to);
        // Refunds are summed over every ledger entry with that reason, whatever the accounts
        // involved.
        long refunded = sum(db, "SELECT COALESCE(SUM(amount), 0) FROM ledger WHERE reason = 'tax.refund' AND at >= ? AND at < ?", from, to);
        // Zero sums add no line, so a week without tax leaves the tax section empty.
        if (collected > 0) out.add(new Line("tax", "tax.collected", java.util.List.of(s(collected))));
        if (refunded > 0) out.add(new Line("tax", "tax.refunded", java.util.List.of(s(refunded))));
    }

    /**
     * Returns the first column of the first row, or 0 when there is no row.
     */
    private static long sum(Connection db, String sql, long from, long to) throws SQLException {
        try (var ps = db.prepareStatement(sql)) {
            ps.setLong(1, from); ps.setLong(2, to);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : 0; }
        }
    }

    /**
     * Every argument is stored as a decimal string because lines keep only strings.
     */
    private static String s(long v) { return Long.toString(v); }

    // ----------------------------------------------------------------- 발행 · 열람

    /** 한 줄의 인자 구분자. 렌더된 글이 아니라 인자라서 쉼표가 들어갈 수 있다. */
    private static final String SEP = "\u001F";

    /** 호수를 발행하고 새 호수 번호를 돌려준다. */
    public static int publish(Connection db, long from, long to, long at) throws SQLException {
        // The lines are built before any row is written, so a failing query leaves no issue
        // header.
        List<Line> lines = build(db, from, to);
        int no;
        try (var st = db.createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(no), 0) + 1 FROM news_issues")) {
            rs.next();
            // The issue number is the highest existing number plus one, which gives 1 on an empty
            // table.
            no = rs.getInt(1);
        }
        long id;
        try (var ps = db.prepareStatement(
                "INSERT INTO news_issues(no, period_start, period_end, at) VALUES (?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, no);
            ps.setLong(2, from);
            ps.setLong(3, to);
            ps.setLong(4, at);
            ps.executeUpdate();
            // The generated id, not the issue number, is the foreign key for the lines inserted
            // next.
            try (ResultSet k = ps.getGeneratedKeys()) { k.next(); id = k.getLong(1); }
        }
        try (var ps = db.prepareStatement(
                "INSERT INTO news_lines(issue_id, ord, section, key, args) VALUES (?,?,?,?,?)")) {
            int ord = 0;
            for (Line l : lines) {
                ps.setLong(1, id);
                // ord restarts at 0 for each issue and is what lines sorts by.
                ps.setInt(2, ord++);
                ps.setString(3, l.section());
                ps.setString(4, l.key());
                // A line with no arguments is stored as an empty string.
                ps.setString(5, String.join(SEP, l.args()));
                ps.addBatch();
            }
            ps.executeBatch();
        }
        return no;
    }

    /**
     * Returns at most limit issues, newest number first.
     */
    public static java.util.List<Issue> issues(Connection db, int limit) throws SQLException {
        java.util.List<Issue> out = new java.util.ArrayList<>();
        try (var ps = db.prepareStatement(
                "SELECT id, no, period_start, period_end, at FROM news_issues ORDER BY no DESC LIMIT ?")) {
            ps.setInt(1, limit);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) out.add(new Issue(rs.getLong(1), rs.getInt(2),
                        rs.getLong(3), rs.getLong(4), rs.getLong(5)));
            }
        }
        return out;
    }

    /**
     * Looks the issue up by its public number; an unknown number yields an empty list.
     */
    public static java.util.List<Line> lines(Connection db, int no) throws SQLException {
        java.util.List<Line> out = new java.util.ArrayList<>();
        try (var ps = db.prepareStatement(
                "SELECT l.section, l.key, l.args FROM news_lines l JOIN news_issues i ON i.id = l.issue_id "
              + "WHERE i.no = ? ORDER BY l.ord")) {
            ps.setInt(1, no);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    String a = rs.getString(3);
                    out.add(new Line(rs.getString(1), rs.getString(2),
                            a.isEmpty() ? java.util.List.of() : java.util.List.of(a.split(SEP, -1))));
                }
            }
        }
        return out;
    }
}
