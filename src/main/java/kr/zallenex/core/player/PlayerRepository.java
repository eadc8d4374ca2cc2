/*
 * Reads and writes rows of the players table. A join-time upsert registers newcomers and refreshes
 * returning players. Lookups map rows to PlayerInfo through one shared reader. A role change
 * reports whether anything changed, and skin value and signature pairs are stored and listed.
 */
package kr.zallenex.core.player;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** players 테이블: 인증된 플레이어의 이름, 역할, 첫/마지막 접속 시각, 스킨. */
public final class PlayerRepository {
    private static final String SELECT_PLAYERS = "SELECT uuid, name, role, first_seen, last_seen FROM players";

    private PlayerRepository() {}

    /** 처음이면 USER로 등록하고, 아니면 이름과 마지막 접속만 갱신한다. 저장된 행을 돌려준다. */
    public static PlayerInfo upsertOnJoin(Connection c, UUID uuid, String name, long now) throws SQLException {
        // On conflict only name and last_seen change, so an existing player's role and first_seen
        // survive every join.
        try (PreparedStatement ps = c.prepareStatement("""
                INSERT INTO players(uuid, name, role, first_seen, last_seen) VALUES (?, ?, ?, ?, ?)
                ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, last_seen = excluded.last_seen""")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setString(3, Role.USER.name());
            ps.setLong(4, now);
            ps.setLong(5, now);
            ps.executeUpdate();
        }
        // Reading the row back returns the stored role and first_seen rather than the values just
        // bound; the row exists after the upsert, so orElseThrow does not fire.
        return byUuid(c, uuid).orElseThrow();
    }

    public static List<PlayerInfo> findAll(Connection c) throws SQLException {
        // There is no ORDER BY, so callers get rows in whatever order SQLite returns them.
        try (PreparedStatement ps = c.prepareStatement(SELECT_PLAYERS)) {
            return read(ps);
        }
    }

    public static Optional<PlayerInfo> byUuid(Connection c, UUID uuid) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(SELECT_PLAYERS + " WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            return read(ps).stream().findFirst();
        }
    }

    /** 역할이 실제로 바뀌었을 때만 true (미등록이거나 같은 역할이면 false). */
    public static boolean setRole(Connection c, UUID uuid, Role role) throws SQLException {
        // The role <> ? guard makes an update to the same role match no row, which is how an
        // unchanged role yields false.
        try (PreparedStatement ps = c.prepareStatement("UPDATE players SET role = ? WHERE uuid = ? AND role <> ?")) {
            ps.setString(1, role.name());
            ps.setString(2, uuid.toString());
            ps.setString(3, role.name());
            return ps.executeUpdate() > 0;
        }
    }

    /** 프로필의 현재 스킨을 저장한다. null(텍스처 없음)이면 저장된 스킨을 지운다. */
    public static void updateSkin(Connection c, UUID uuid, Skin skin) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE players SET skin_value = ?, skin_signature = ? WHERE uuid = ?")) {
            // A null skin clears both columns together.
            ps.setString(1, skin == null ? null : skin.value());
            ps.setString(2, skin == null ? null : skin.signature());
            ps.setString(3, uuid.toString());
            ps.executeUpdate();
        }
    }

    /** 스킨이 저장된 플레이어만. 서명은 null일 수 있다. */
    public static Map<UUID, Skin> skins(Connection c) throws SQLException {
        Map<UUID, Skin> out = new HashMap<>();
        // Rows without a value are filtered out, so a player with no stored skin is absent from
        // the map rather than mapped to null.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT uuid, skin_value, skin_signature FROM players WHERE skin_value IS NOT NULL");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.put(UUID.fromString(rs.getString(1)), new Skin(rs.getString(2), rs.getString(3)));
        }
        return out;
    }

    private static List<PlayerInfo> read(PreparedStatement ps) throws SQLException {
        List<PlayerInfo> out = new ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(new PlayerInfo(UUID.fromString(rs.getString(1)), rs.getString(2),
                    Role.valueOf(rs.getString(3)), rs.getLong(4), rs.getLong(5)));
        }
        return out;
    }
}
