/*
 * Stores and looks up player homes and server-wide warps as SQL rows in the homes and warps
 * tables, and leaves the actual teleport to the caller. Every method works on the caller's
 * Connection and closes its own statements. bind and read share one six-column layout of a Pos
 * (dim, x, y, z, yaw, pitch), so writes and reads line up. Home rows are keyed by the player UUID
 * as text plus the name, and warp rows by name alone.
 */
package kr.zallenex.core.travel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * 귀환 — 홈/워프 위치의 DB 저장·조회. 순간이동은 호출자가 한다.
 */
public final class Travel {
    /**
     * 홈 이름의 최대 길이.
     */
    public static final int MAX_HOME_NAME_LENGTH = 64;

    /** 홈 이름 변경 결과. */
    public enum HomeRenameResult { RENAMED, NOT_FOUND, NAME_TAKEN, NAME_TOO_LONG }

    private Travel() {}

    /** 플레이어 홈을 (재)등록. 한 플레이어의 홈 이름은 중복되지 않는다. */
    public static void setHome(Connection conn, UUID uuid, String name, Pos pos) throws SQLException {
        // INSERT OR REPLACE overwrites a row that collides on a unique constraint instead of
        // failing, so setting an existing home name moves that home.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO homes(uuid, name, dim, x, y, z, yaw, pitch)"
                        + " VALUES (?,?,?,?,?,?,?,?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            // The position fills parameters 3 to 8, after uuid and name.
            bind(ps, 3, pos);
            ps.executeUpdate();
        }
    }

    public static Optional<Pos> home(Connection conn, UUID uuid, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT dim, x, y, z, yaw, pitch FROM homes WHERE uuid = ? AND name = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                // Position columns start at 1 here because the name is not selected; at most one
                // row is read.
                return rs.next() ? Optional.of(read(rs, 1)) : Optional.empty();
            }
        }
    }

    /** 플레이어가 저장한 홈 목록. 이름순으로 안정적으로 정렬된다. */
    public static Map<String, Pos> homes(Connection conn, UUID uuid) throws SQLException {
        // LinkedHashMap keeps the rows in their ORDER BY name order; an unknown player gives an
        // empty map.
        Map<String, Pos> result = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT name, dim, x, y, z, yaw, pitch FROM homes WHERE uuid = ? ORDER BY name")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(rs.getString(1), read(rs, 2));
                }
            }
        }
        return result;
    }

    /**
     * 플레이어 홈 이름 변경. 위치는 그대로 새 이름으로 옮겨진다.
     *
     * <p>이름은 char 단위 64로 제한한다. 검사 순서는 길이 → 성공(no-op 포함) →
     * NOT_FOUND / NAME_TAKEN. no-op은 같은 이름이 존재해야만 성공이다.
     */
    public static HomeRenameResult renameHome(Connection conn, UUID uuid, String from, String to)
            throws SQLException {
        // Only the new name is length-checked, counted in UTF-16 chars; the old name is just
        // looked up.
        if (to.length() > MAX_HOME_NAME_LENGTH) {
            return HomeRenameResult.NAME_TOO_LONG;
        }
        // Renaming to the same name changes nothing, so this only reports whether that home
        // exists.
        if (from.equals(to)) {
            return home(conn, uuid, from).isPresent()
                    ? HomeRenameResult.RENAMED : HomeRenameResult.NOT_FOUND;
        }
        // UPDATE OR IGNORE skips the row when the new name collides with a unique constraint,
        // which leaves the update count at 0 instead of throwing.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE OR IGNORE homes SET name = ? WHERE uuid = ? AND name = ?")) {
            ps.setString(1, to);
            ps.setString(2, uuid.toString());
            ps.setString(3, from);
            if (ps.executeUpdate() > 0) {
                return HomeRenameResult.RENAMED;
            }
        }
        // A count of 0 has two possible causes, so both names are probed: if old and new both
        // exist the result is NAME_TAKEN, and a missing old name gives NOT_FOUND whatever the new
        // one is.
        boolean hasFrom = home(conn, uuid, from).isPresent();
        boolean hasTo = home(conn, uuid, to).isPresent();
        return hasFrom && hasTo ? HomeRenameResult.NAME_TAKEN : HomeRenameResult.NOT_FOUND;
    }

    /** 홈 삭제. 실제로 있었으면 true. */
    public static boolean deleteHome(Connection conn, UUID uuid, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM homes WHERE uuid = ? AND name = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            return ps.executeUpdate() > 0;
        }
    }

    public static void setWarp(Connection conn, String name, Pos pos) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR REPLACE INTO warps(name, dim, x, y, z, yaw, pitch) VALUES (?,?,?,?,?,?,?)")) {
            ps.setString(1, name);
            // Warps have no owner column, so the position starts at parameter 2.
            bind(ps, 2, pos);
            ps.executeUpdate();
        }
    }

    public static Optional<Pos> warp(Connection conn, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT dim, x, y, z, yaw, pitch FROM warps WHERE name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(read(rs, 1)) : Optional.empty();
            }
        }
    }

    /** 전체 워프 목록. 이름순으로 안정적으로 정렬된다. */
    public static Map<String, Pos> warps(Connection conn) throws SQLException {
        Map<String, Pos> result = new LinkedHashMap<>();
        // Both the statement and the result set are resources here and are closed in reverse
        // order.
        try (PreparedStatement ps = conn.prepareStatement(
                     "SELECT name, dim, x, y, z, yaw, pitch FROM warps ORDER BY name");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.put(rs.getString(1), read(rs, 2));
            }
        }
        return result;
    }

    /** 워프 삭제. 실제 삭제가 일어났으면 true, 원래 없었으면 false. */
    public static boolean deleteWarp(Connection conn, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM warps WHERE name = ?")) {
            ps.setString(1, name);
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Writes the six Pos components into consecutive parameters starting at i; read must use the
     * same order.
     */
    private static void bind(PreparedStatement ps, int i, Pos p) throws SQLException {
        ps.setString(i, p.dim());
        ps.setDouble(i + 1, p.x());
        ps.setDouble(i + 2, p.y());
        ps.setDouble(i + 3, p.z());
        ps.setFloat(i + 4, p.yaw());
        ps.setFloat(i + 5, p.pitch());
    }

    /**
     * Rebuilds a Pos from six consecutive columns starting at i, mirroring bind.
     */
    private static Pos read(ResultSet rs, int i) throws SQLException {
        return new Pos(rs.getString(i), rs.getDouble(i + 1), rs.getDouble(i + 2),
                rs.getDouble(i + 3), rs.getFloat(i + 4), rs.getFloat(i + 5));
    }
}
