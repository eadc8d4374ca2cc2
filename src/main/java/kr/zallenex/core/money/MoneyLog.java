/*
 * Pages through the whole ledger, newest row id first, joining both accounts to show their owner
 * type and owner id. An optional reason prefix adds a LIKE filter; otherwise every row is
 * eligible.
 */
package kr.zallenex.core.money;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** 원장 전체 조회, 최신순 — 사유 접두사로 거를 수 있다. */
public final class MoneyLog {
    /** 원장 한 줄과 양쪽 계정의 소유 종류·소유 id. */
    public record Row(long id, long at, String fromType, String fromId,
                      String toType, String toId, long amount,
                      String reason, String memo) {
    }

    private MoneyLog() {
    }

    public static List<Row> page(Connection c, String reasonPrefix, int limit, int offset) throws SQLException {
        List<Row> l = new ArrayList<>();
        // A null or blank prefix turns filtering off, so no WHERE clause is added.
        boolean filter = reasonPrefix != null && !reasonPrefix.isBlank();
        // Ordering is by row id, not by the at timestamp.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT l.id, l.at, f.owner_type, f.owner_id, t.owner_type, t.owner_id,"
                        + " l.amount, l.reason, l.memo FROM ledger l"
                        + " JOIN accounts f ON f.id = l.from_account"
                        + " JOIN accounts t ON t.id = l.to_account "
                        + (filter ? "WHERE l.reason LIKE ? " : "")
                        + "ORDER BY l.id DESC LIMIT ? OFFSET ?")) {
            int i = 1;
            // The prefix is stripped and then gets % appended: "donation." matches
            // donation.treasury and donation.player. Any % or _ inside the prefix also act as
            // wildcards.
            if (filter) ps.setString(i++, reasonPrefix.strip() + "%");
            ps.setInt(i++, limit);
            // offset counts rows to skip, so with limit 20 the second page uses offset 20.
            ps.setInt(i, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    l.add(new Row(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4),
                            rs.getString(5), rs.getString(6), rs.getLong(7),
                            rs.getString(8), rs.getString(9)));
                }
            }
        }
        return l;
    }

}
