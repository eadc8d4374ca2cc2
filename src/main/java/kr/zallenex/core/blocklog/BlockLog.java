/*
 * Records player block placements and removals in the block_log table and reads them back for
 * lookups and rollbacks. insertBatch writes entries and prune deletes them by age. near and
 * rollbackPlan each build a WHERE clause and hand it to the private query method, which binds the
 * parameters in a fixed order and turns each row back into a BlockEntry. Writes store the action
 * by enum name and the player as UUID text, and reads reverse both conversions.
 */
package kr.zallenex.core.blocklog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.zallenex.core.db.Tx;

/**
 * 플레이어 블록 변경의 누적 로그. 배치 기록·근처 기록 조회·롤백 계획 조회를 제공한다.
 * 시간은 모두 epoch ms. 접속 획득/스레딩은 호출부 책임.
 */
public final class BlockLog {
    /**
     * Column order shared by the insert placeholders and by query, which reads result columns by
     * position 1 to 8 in this order.
     */
    private static final String COLS = "at, uuid, dim, x, y, z, action, state";

    private BlockLog() {}

    /** 한 트랜잭션으로 일괄 기록. 빈 목록은 no-op. */
    public static void insertBatch(Connection c, List<BlockEntry> entries) throws Exception {
        // Returns before Tx.run is entered, so an empty list opens no transaction and prepares no
        // statement.
        if (entries.isEmpty()) return;
        Tx.run(c, () -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO block_log(" + COLS + ") VALUES (?,?,?,?,?,?,?,?)")) {
                for (BlockEntry e : entries) {
                    ps.setLong(1, e.at());
                    ps.setString(2, e.uuid().toString());
                    ps.setString(3, e.dim());
                    ps.setInt(4, e.x());
                    ps.setInt(5, e.y());
                    ps.setInt(6, e.z());
                    // The enum name is stored so that BlockAction.valueOf in query can rebuild it.
                    ps.setString(7, e.action().name());
                    ps.setString(8, e.state());
                    ps.addBatch();
                }
                // Every row queued by addBatch is sent to the database in this single call.
                ps.executeBatch();
            }
            return null;
        });
    }

    /** {@code at < before} 인 기록을 지운다. 반환: 지운 행 수. */
    public static int prune(Connection c, long before) throws SQLException {
        // The comparison is strict, so a row whose at equals before is kept.
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM block_log WHERE at < ?")) {
            ps.setLong(1, before);
            return ps.executeUpdate();
        }
    }

    /** {@code dim}의 (x,y,z) ±{@code r} 박스 안에서 {@code since} 이후의 기록, 최신순 {@code limit}건. */
    public static List<BlockEntry> near(Connection c, String dim, int x, int y, int z,
                                        int r, long since, int limit) throws SQLException {
        // The limit is appended to the SQL text rather than bound. Null is passed for uuid, so
        // query skips the player placeholder and binds dim first. The id DESC tie-break orders
        // rows that share an at timestamp.
        return query(c, "WHERE dim=? AND x BETWEEN ? AND ? AND y BETWEEN ? AND ? AND z BETWEEN ? AND ? "
                + "AND at >= ? ORDER BY at DESC, id DESC LIMIT " + limit,
                null, dim, x, y, z, r, since);
    }

    /**
     * UUID {@code uuid}가 {@code dim} (x,y,z) ±{@code r} 박스에서 {@code since} 이후 변경한 기록,
     * 최신→과거순(at, id 내림차순).
     */
    public static List<BlockEntry> rollbackPlan(Connection c, UUID uuid, String dim,
                                                int x, int y, int z, int r, long since) throws SQLException {
        return query(c, "WHERE uuid=? AND dim=? AND x BETWEEN ? AND ? AND y BETWEEN ? AND ? AND z BETWEEN ? AND ? "
                + "AND at >= ? ORDER BY at DESC, id DESC",
                uuid, dim, x, y, z, r, since);
    }

    /**
     * The where text must contain its placeholders in exactly the order bound below: an optional
     * uuid, then dim, the six box bounds and since.
     */
    private static List<BlockEntry> query(Connection c, String where, UUID uuid, String dim,
                                          int x, int y, int z, int r, long since) throws SQLException {
        List<BlockEntry> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT " + COLS + " FROM block_log " + where)) {
            int i = 1;
            // With a uuid, dim becomes parameter 2 and since parameter 9; without one they are 1
            // and 8.
            if (uuid != null) ps.setString(i++, uuid.toString());
            ps.setString(i++, dim);
            // Each axis bound is inclusive: x = 100 with r = 5 gives BETWEEN 95 AND 105, an
            // 11-block span.
            ps.setInt(i++, x - r);
            ps.setInt(i++, x + r);
            ps.setInt(i++, y - r);
            ps.setInt(i++, y + r);
            ps.setInt(i++, z - r);
            ps.setInt(i++, z + r);
            ps.setLong(i, since);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Stored action text that is not a BlockAction name makes valueOf throw
                    // IllegalArgumentException, and an unparseable uuid string makes
                    // UUID.fromString throw the same.
                    out.add(new BlockEntry(rs.getLong(1), UUID.fromString(rs.getString(2)),
                            rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getInt(6),
                            BlockAction.valueOf(rs.getString(7)), rs.getString(8)));
                }
            }
        }
        return out;
    }
}
