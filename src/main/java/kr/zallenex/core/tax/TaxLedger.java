/*
 * Runs tax-reporting queries over the ledger joined to accounts, plus write helpers for arrears
 * marks and savings samples. The tax and fee queries append TO_TREASURY to keep only
 * player-to-treasury transfers. Their reason filter is an IN list that in() sizes and bind()
 * fills; both must get the same set so placeholders and values line up. Time windows are
 * half-open: at >= from and at < to. Each method closes its own statements and result sets, and
 * the caller owns the Connection.
 */
package kr.zallenex.core.tax;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** 세금 고지와 소득 추정에 쓰이는 원장 조회다. */
public final class TaxLedger {
    /** 플레이어→국고 이전만 본다. */
    private static final String TO_TREASURY = "FROM ledger l"
            + " JOIN accounts f ON f.id = l.from_account"
            + " JOIN accounts t ON t.id = l.to_account"
            + " WHERE f.owner_type = 'PLAYER' AND t.owner_type = 'TREASURY' ";

    private TaxLedger() {}

    public record Totals(long tax, long fee, Map<String, Long> byReason) {}

    public record Row(long at, String reason, long amount, String memo, boolean tax) {}

    /** IN 절 자리표시자를 집합 크기만큼 만든다. 빈 집합은 1자리로 — 어떤 사유와도 겹치지
     *  않는다. */
    private static String in(Set<String> reasons) {
        // A set of n reasons gives n placeholders, for example {"a","b"} gives "(?,?)"; an empty
        // set still gives "(?)".
        return "(" + String.join(",", java.util.Collections.nCopies(
                Math.max(1, reasons.size()), "?")) + ")";
    }

    private static int bind(PreparedStatement ps, int i, Set<String> reasons) throws SQLException {
        if (reasons.isEmpty()) {
            // Returns the next free parameter index so callers can bind more values after the
            // list; starting at 2 with three reasons returns 5.
            ps.setString(i++, "\0");
        }
        for (String r : reasons) {
            ps.setString(i++, r);
        }
        return i;
    }

    /** 한 기간 동안 플레이어가 낸 세금·수수료를 사유별로 집계한다. */
    public static Totals totals(Connection c, UUID player, long fromMs, long toMs,
                                Set<String> taxReasons, Set<String> feeReasons)
            throws SQLException {
        // The union queries each reason once. The split below checks taxReasons first, so a reason
        // in both sets counts as tax.
        Set<String> all = new HashSet<>(taxReasons);
        all.addAll(feeReasons);
        Map<String, Long> by = new LinkedHashMap<>();
        long tax = 0;
        long fee = 0;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT l.reason, SUM(l.amount) " + TO_TREASURY
                        + "AND f.owner_id = ? AND l.at >= ? AND l.at < ? AND l.reason IN "
                        + in(all) + " GROUP BY l.reason ORDER BY 2 DESC")) {
            ps.setString(1, player.toString());
            ps.setLong(2, fromMs);
            ps.setLong(3, toMs);
            bind(ps, 4, all);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String reason = rs.getString(1);
                    long sum = rs.getLong(2);
                    by.put(reason, sum);
                    if (taxReasons.contains(reason)) {
                        tax += sum;
                    } else {
                        // The IN filter guarantees a non-tax reason here came from feeReasons.
                        fee += sum;
                    }
                }
            }
        }
        return new Totals(tax, fee, by);
    }

    /** 플레이어가 국고에 낸 세금·수수료 내역을 최신순으로 페이지 단위로 읽는다. */
    public static List<Row> history(Connection c, UUID player, Set<String> taxReasons,
                                    Set<String> feeReasons, int limit, int offset)
            throws SQLException {
        Set<String> all = new HashSet<>(taxReasons);
        all.addAll(feeReasons);
        List<Row> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT l.at, l.reason, l.amount, l.memo " + TO_TREASURY
                        + "AND f.owner_id = ? AND l.reason IN " + in(all)
                        + " ORDER BY l.at DESC, l.id DESC LIMIT ? OFFSET ?")) {
            ps.setString(1, player.toString());
            // Reasons start at index 2, and limit and offset follow at the index bind returns.
            int i = bind(ps, 2, all);
            ps.setInt(i++, limit);
            ps.setInt(i, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String reason = rs.getString(2);
                    out.add(new Row(rs.getLong(1), reason, rs.getLong(3),
                            rs.getString(4), taxReasons.contains(reason)));
                }
            }
        }
        return out;
    }

    /** 기간 동안 세금을 하나라도 낸 플레이어 목록이다. */
    public static Set<UUID> taxpayers(Connection c, long fromMs, long toMs,
                                      Set<String> taxReasons) throws SQLException {
        // The LinkedHashSet keeps the query's ascending owner_id order. UUID.fromString throws
        // IllegalArgumentException on a malformed id.
        Set<UUID> out = new LinkedHashSet<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT DISTINCT f.owner_id " + TO_TREASURY
                        + "AND l.at >= ? AND l.at < ? AND l.reason IN " + in(taxReasons)
                        + " ORDER BY f.owner_id")) {
            ps.setLong(1, fromMs);
            ps.setLong(2, toMs);
            bind(ps, 3, taxReasons);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(UUID.fromString(rs.getString(1)));
                }
            }
        }
        return out;
    }

    /** 마지막으로 체납을 표시한 시각(없으면 -1)이다. */
    public static long lastArrearsAt(Connection c, UUID player) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT last_at FROM tax_arrears_marks WHERE owner_type = 'PLAYER'"
                        + " AND owner_id = ?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Returns -1 when the player has no mark. This reads only PLAYER owners, while
                // markArrears accepts any owner type.
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    public static void markArrears(Connection c, String ownerType, String ownerId,
                                   long at) throws SQLException {
        // Upsert: keeps one row per (owner_type, owner_id), and marking again overwrites last_at.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO tax_arrears_marks(owner_type, owner_id, last_at)"
                        + " VALUES (?, ?, ?) ON CONFLICT(owner_type, owner_id)"
                        + " DO UPDATE SET last_at = excluded.last_at")) {
            ps.setString(1, ownerType);
            ps.setString(2, ownerId);
            ps.setLong(3, at);
            ps.executeUpdate();
        }
    }

    /** 예금 잔액 표본을 해당 기간에 합산한다(INSERT…SELECT 한 문장). */
    public static void sampleSavings(Connection c, long periodStart) throws SQLException {
        // Every bank_savings row adds its account balance. The first sample in a period inserts n
        // = 1, later ones add to total and increment n. The WHERE clause keeps SQLite from reading
        // ON CONFLICT as part of the SELECT.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO tax_savings_samples(period_start, uuid, total, n)"
                        + " SELECT ?, s.player_uuid, a.balance, 1"
                        + " FROM bank_savings s JOIN accounts a ON a.id = s.account_id"
                        + " WHERE 1"
                        + " ON CONFLICT(period_start, uuid)"
                        + " DO UPDATE SET total = total + excluded.total, n = n + 1")) {
            ps.setLong(1, periodStart);
            ps.executeUpdate();
        }
    }

    /** 기간에 걸친 표본의 평균 예금 잔액이다. 표본이 없으면 0. */
    public static long averageSavings(Connection c, long periodStart, UUID player)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT total, n FROM tax_savings_samples WHERE period_start = ?"
                        + " AND uuid = ?")) {
            ps.setLong(1, periodStart);
            ps.setString(2, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Integer division truncates, so total 1005 over n = 2 gives 502; the n > 0 check
                // avoids dividing by zero.
                return rs.next() && rs.getLong(2) > 0 ? rs.getLong(1) / rs.getLong(2) : 0;
            }
        }
    }

    /** 기간 동안 플레이어가 낸 기부 합계이다. */
    public static long donations(Connection c, UUID player, long fromMs, long toMs)
            throws SQLException {
        // Has no recipient join, so transfers with these two reasons count whatever account
        // receives them. COALESCE turns no rows into 0.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COALESCE(SUM(l.amount), 0) FROM ledger l"
                        + " JOIN accounts f ON f.id = l.from_account"
                        + " WHERE f.owner_type = 'PLAYER' AND f.owner_id = ?"
                        + " AND l.reason IN ('donation.treasury', 'donation.newbie')"
                        + " AND l.at >= ? AND l.at < ?")) {
            ps.setString(1, player.toString());
            ps.setLong(2, fromMs);
            ps.setLong(3, toMs);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    /** 기간 동안 플레이어가 퀘스트로 받은 보상 합계이다. */
    public static long questRewards(Connection c, UUID player, long fromMs, long toMs)
            throws SQLException {
        // Sums incoming quest.reward transfers to the player, whatever account sent them.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COALESCE(SUM(l.amount), 0) FROM ledger l"
                        + " JOIN accounts t ON t.id = l.to_account"
                        + " WHERE t.owner_type = 'PLAYER' AND t.owner_id = ?"
                        + " AND l.reason = 'quest.reward' AND l.at >= ? AND l.at < ?")) {
            ps.setString(1, player.toString());
            ps.setLong(2, fromMs);
            ps.setLong(3, toMs);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }
}
