/*
 * Claims and their per-player trust entries are stored in two SQL tables, and every method runs
 * prepared statements on a caller-supplied Connection without ever closing it. Reads go through
 * list and read, which map the ten COLS columns by position into ClaimInfo. Writes that place a
 * claim (insert, move) first check for height overlap within the same chunk column. Deleting a
 * claim also removes its trust rows and chunk names. No method here starts or commits a
 * transaction, so multi-statement operations are atomic only if the caller's connection makes them
 * so.
 */
package kr.zallenex.core.land;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * claims / claim_trust 테이블의 단일 접근 지점. Connection은 항상 호출자가 넘긴다.
 */
public final class Claims {
    private Claims() {}

    /**
     * The column order must match the positional indexes in read, where id is 1, sale_price is 9
     * and created_at is 10; reordering this list alone would misread every row.
     */
    private static final String COLS =
            "id, dim, cx, cz, y_min, y_max, owner_type, owner_id, sale_price, created_at";

    public static Optional<ClaimInfo> byId(Connection con, long id) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT " + COLS + " FROM claims WHERE id=?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read, and an unknown id gives an empty Optional.
                return rs.next() ? Optional.of(read(rs)) : Optional.empty();
            }
        }
    }

    /** (청크, y)를 덮는 claim을 최대 1개 찾는다. */
    public static Optional<ClaimInfo> at(Connection con, ChunkKey key, int y) throws SQLException {
        // Both bounds are inclusive: a claim spanning 60..80 matches y=60 and y=80 but not y=81.
        // With no ORDER BY, the first matching row wins; insert and move keep ranges in one column
        // from overlapping.
        String sql = "SELECT " + COLS + " FROM claims WHERE dim=? AND cx=? AND cz=? AND y_min<=? AND y_max>=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, key, 1);
            ps.setInt(4, y);
            ps.setInt(5, y);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(read(rs)) : Optional.empty();
            }
        }
    }

    /** 같은 청크 칸에 걸친 모든 claim. */
    public static List<ClaimInfo> column(Connection con, ChunkKey key) throws SQLException {
        return list(con, "WHERE dim=? AND cx=? AND cz=? ORDER BY y_min", ps -> bind(ps, key, 1));
    }

    public static List<ClaimInfo> overlapping(Connection con, ChunkKey key, int yMin, int yMax, long exceptId) throws SQLException {
        String sql = "WHERE dim=? AND cx=? AND cz=? AND y_min<=? AND y_max>=? AND id<>? ORDER BY y_min";
        // Two inclusive ranges overlap when existing y_min<=yMax and y_max>=yMin. Existing 10..20
        // against new 20..30 gives 10<=30 and 20>=20, so they overlap; new 21..30 fails 20>=21, so
        // it does not. exceptId lets a claim being moved ignore its own row.
        return list(con, sql, ps -> { bind(ps, key, 1); ps.setInt(4, yMax); ps.setInt(5, yMin); ps.setLong(6, exceptId); });
    }

    /**
     * Passing exceptId 0 excludes only a row whose id is 0, so otherwise every claim in the column
     * counts against the new range.
     */
    public static ClaimInfo insert(Connection con, ChunkKey key, int yMin, int yMax,
                                   OwnerType type, String ownerId, Long salePrice, long createdAt) throws SQLException {
        // 같은 칸에서 높이가 겹치는 claim이 있으면 삽입하지 않는다.
        if (!overlapping(con, key, yMin, yMax, 0).isEmpty()) {
            throw new IllegalStateException("같은 청크 칸에서 높이가 겹칩니다: " + key + " y" + yMin + "~" + yMax);
        }
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO claims(dim, cx, cz, y_min, y_max, owner_type, owner_id, sale_price, created_at) VALUES (?,?,?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, key, 1);
            ps.setInt(4, yMin);
            ps.setInt(5, yMax);
            ps.setString(6, type.name());
            ps.setString(7, ownerId);
            setSale(ps, 8, salePrice);
            ps.setLong(9, createdAt);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // The first generated key becomes the id; the other fields are echoed from the
                // arguments, not re-read from the table.
                keys.next();
                return new ClaimInfo(keys.getLong(1), key, yMin, yMax, type, ownerId, salePrice, createdAt);
            }
        }
    }

    /**
     * Only owner, sale price and created_at are rewritten; location and height change only through
     * move.
     */
    public static void update(Connection con, ClaimInfo ci) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(
                "UPDATE claims SET owner_type=?, owner_id=?, sale_price=?, created_at=? WHERE id=?")) {
            ps.setString(1, ci.ownerType().name());
            ps.setString(2, ci.ownerId());
            setSale(ps, 3, ci.salePrice());
            ps.setLong(4, ci.createdAt());
            ps.setLong(5, ci.id());
            ps.executeUpdate();
        }
    }

    /** Y 이동 + 레거시 보류 플래그 해제를 한 번에. */
    public static boolean move(Connection con, long id, ChunkKey key, int yMin, int yMax) throws SQLException {
        // An inverted range or any overlap with another claim in the target column returns false
        // before anything is written.
        if (yMax < yMin || !overlapping(con, key, yMin, yMax, id).isEmpty()) {
            return false;
        }
        try (PreparedStatement ps = con.prepareStatement(
                "UPDATE claims SET dim=?, cx=?, cz=?, y_min=?, y_max=?, y_pending=0 WHERE id=?")) {
            bind(ps, key, 1);
            ps.setInt(4, yMin);
            ps.setInt(5, yMax);
            ps.setLong(6, id);
            // True only when exactly one row changed, so a missing id yields false.
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * The claim row is removed first, then its trust rows, then its names; if a later step throws,
     * the earlier deletes remain unless the caller rolls back.
     */
    public static void delete(Connection con, long id) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM claims WHERE id=?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
        clearTrusts(con, id);
        ChunkNames.clear(con, id);
    }

    /** 이 claim에 권한을 가진 플레이어 -> 레벨. */
    public static Map<UUID, TrustLevel> trusts(Connection con, long id) throws SQLException {
        Map<UUID, TrustLevel> map = new HashMap<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT uuid, level FROM claim_trust WHERE claim_id=?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // An unknown stored level or malformed uuid text throws from valueOf or
                    // fromString. If a player has duplicate rows, the last one read wins.
                    map.put(UUID.fromString(rs.getString(1)), TrustLevel.valueOf(rs.getString(2)));
                }
            }
        }
        return map;
    }

    public static void setTrust(Connection con, long id, UUID who, TrustLevel level) throws SQLException {
        // Delete-then-insert keeps this method to one row per player per claim, and a null level
        // simply revokes access.
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM claim_trust WHERE claim_id=? AND uuid=?")) {
            ps.setLong(1, id);
            ps.setString(2, who.toString());
            ps.executeUpdate();
        }
        if (level != null) {
            try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO claim_trust(claim_id, uuid, level) VALUES (?,?,?)")) {
                ps.setLong(1, id);
                ps.setString(2, who.toString());
                ps.setString(3, level.name());
                ps.executeUpdate();
            }
        }
    }

    public static void clearTrusts(Connection con, long id) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM claim_trust WHERE claim_id=?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
    }

    public static int countByOwner(Connection con, OwnerType type, String ownerId) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM claims WHERE owner_type=? AND owner_id=?")) {
            ps.setString(1, type.name());
            ps.setString(2, ownerId);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row, so next() is not checked.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    public static List<ClaimInfo> byOwner(Connection con, OwnerType type, String ownerId) throws SQLException {
        // id breaks ties between claims created at the same timestamp, keeping the order stable.
        return list(con, "WHERE owner_type=? AND owner_id=? ORDER BY created_at, id",
                ps -> { ps.setString(1, type.name()); ps.setString(2, ownerId); });
    }

    public static List<ClaimInfo> all(Connection con) throws SQLException {
        return list(con, "ORDER BY id", ps -> {});
    }

    /**
     * page is the clamped 1-based page actually returned, and pages is at least 1.
     */
    public record SalePage(List<ClaimInfo> rows, int page, int pages) {}

    /**
     * 판매중 claim 페이지. 요청 페이지는 1..pages 범위로 맞춰지며, id 순으로 LIMIT/OFFSET 조회한다.
     */
    public static SalePage forSale(Connection con, int requestedPage, int pageSize) throws SQLException {
        if (pageSize < 1) {
            throw new IllegalArgumentException("페이지 크기는 1 이상이어야 합니다");
        }
        int count;
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT COUNT(*) FROM claims WHERE sale_price>0 AND owner_type IN ('PLAYER','PARTY')");
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            count = rs.getInt(1);
        }
        // The ceiling division is done in long so count+pageSize-1 cannot overflow. Count 0 gives
        // pages 1; count 25 with size 10 gives 34/10 = 3.
        int pages = (int) Math.max(1, (count + pageSize - 1L) / pageSize);
        // Requests of 0 or below become 1, and a request of 9 with 3 pages becomes 3.
        int page = Math.max(1, Math.min(requestedPage, pages));
        // The filter must stay identical to the count query so that pages agrees with the rows.
        // Page 3 at size 10 gives offset 20, computed in long.
        List<ClaimInfo> rows = list(con, "WHERE sale_price>0 AND owner_type IN ('PLAYER','PARTY') ORDER BY id"
                        + " LIMIT ? OFFSET ?",
                ps -> { ps.setInt(1, pageSize); ps.setLong(2, (long) (page - 1) * pageSize); });
        return new SalePage(rows, page, pages);
    }

    public static List<ClaimInfo> legacyPending(Connection con) throws SQLException {
        // y_pending is not among COLS, so ClaimInfo does not carry the flag; pending rows are
        // found only here and cleared only by move.
        return list(con, "WHERE y_pending=1 ORDER BY id", ps -> {});
    }

    /** 레거시 보류 claim에 Y를 확정한다 — 같은 청크 안에서 move로 좌표 갱신 + 플래그 해제. */
    public static boolean resolveLegacy(Connection con, long id, int yMin, int yMax) throws SQLException {
        // The claim keeps its current chunk and only its Y range changes; an unknown id returns
        // false with no write.
        ClaimInfo ci = byId(con, id).orElse(null);
        return ci != null && move(con, id, ci.key(), yMin, yMax);
    }

    /** 모든 claim의 trust를 한 번에. */
    public static Map<Long, Map<UUID, TrustLevel>> allTrusts(Connection con) throws SQLException {
        Map<Long, Map<UUID, TrustLevel>> map = new HashMap<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT claim_id, uuid, level FROM claim_trust");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Rows are grouped by claim id, so claims with no trust rows are absent from the
                // map rather than mapped to an empty one.
                map.computeIfAbsent(rs.getLong(1), k -> new HashMap<>())
                        .put(UUID.fromString(rs.getString(2)), TrustLevel.valueOf(rs.getString(3)));
            }
        }
        return map;
    }

    private interface Binder { void bind(PreparedStatement ps) throws SQLException; }

    /**
     * tail is appended after "FROM claims " and must begin with WHERE or ORDER. The Binder fills
     * its placeholders by position.
     */
    private static List<ClaimInfo> list(Connection con, String tail, Binder b) throws SQLException {
        List<ClaimInfo> l = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT " + COLS + " FROM claims " + tail)) {
            b.bind(ps);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    l.add(read(rs));
                }
            }
        }
        return l;
    }

    /**
     * A null price is stored as SQL NULL, and read turns NULL back into null.
     */
    private static void setSale(PreparedStatement ps, int i, Long price) throws SQLException {
        if (price == null) {
            ps.setNull(i, Types.INTEGER);
        } else {
            ps.setLong(i, price);
        }
    }

    /**
     * dim, cx and cz take positions i, i+1 and i+2; callers pass 1, so their own parameters start
     * at 4.
     */
    private static void bind(PreparedStatement ps, ChunkKey k, int i) throws SQLException {
        ps.setString(i, k.dim());
        ps.setInt(i + 1, k.cx());
        ps.setInt(i + 2, k.cz());
    }

    private static ClaimInfo read(ResultSet rs) throws SQLException {
        // getLong returns 0 for NULL, so wasNull must be checked right after this call, before any
        // other getter.
        long sale = rs.getLong(9);
        Long salePrice = rs.wasNull() ? null : sale;
        return new ClaimInfo(rs.getLong(1), new ChunkKey(rs.getString(2), rs.getInt(3), rs.getInt(4)),
                rs.getInt(5), rs.getInt(6), OwnerType.valueOf(rs.getString(7)), rs.getString(8),
                salePrice, rs.getLong(10));
    }
}
