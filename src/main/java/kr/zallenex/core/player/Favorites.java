/*
 * Keeps each player's set of favourite players in the favorites table; of reads the whole set, and
 * toggle flips one target at a time.
 */
package kr.zallenex.core.player;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** 플레이어별 즐겨찾기 목록 (favorites 테이블). */
public final class Favorites {
    private Favorites() {}

    public static Set<UUID> of(Connection c, UUID owner) throws SQLException {
        // An owner with no rows gets an empty set; duplicate rows collapse in the HashSet.
        Set<UUID> out = new HashSet<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT target_uuid FROM favorites WHERE owner_uuid = ?")) {
            ps.setString(1, owner.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(UUID.fromString(rs.getString(1)));
            }
        }
        return out;
    }

    /** 있으면 빼고 없으면 넣는다. 바뀐 뒤의 상태(즐겨찾기면 true)를 돌려준다. */
    public static boolean toggle(Connection c, UUID owner, UUID target) throws SQLException {
        try (PreparedStatement del = c.prepareStatement(
                "DELETE FROM favorites WHERE owner_uuid = ? AND target_uuid = ?")) {
            del.setString(1, owner.toString());
            del.setString(2, target.toString());
            // Deleting first decides the direction: a removed row means the target was a
            // favourite, so the insert is skipped.
            if (del.executeUpdate() > 0) return false;
        }
        try (PreparedStatement ins = c.prepareStatement(
                "INSERT INTO favorites(owner_uuid, target_uuid) VALUES (?, ?)")) {
            ins.setString(1, owner.toString());
            ins.setString(2, target.toString());
            // The delete and the insert are separate statements, so together they act as one only
            // inside the caller's transaction.
            ins.executeUpdate();
        }
        return true;
    }
}
