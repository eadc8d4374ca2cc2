/*
 * Stores per-player notifications in the notifications table, with no in-memory state of its own.
 * A notification's argument list is held in one text column, joined with SEP on write and split on
 * read. Reads go through the private query helper, which fills Notification records, and rows are
 * listed newest first by time and then by id. The caller supplies the open Connection for every
 * call.
 */
package kr.zallenex.core.notify;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 플레이어별 통지를 쌓아 두는 사서함.
 * 여기서는 저장·id 부여·카운트·읽음 처리만 한다.
 */
public final class Notifications {
    private Notifications() {}

    /** args 구분자. ASCII 단위 분리 기호 */
    private static final String SEP = "\u001F";

    /** 통지 한 건을 넣고 부여된 id 를 돌려준다 */
    public static long add(Connection c, UUID player, long at, String kind, List<String> args) throws SQLException {
        // The row always starts unread (read = 0), and the id comes from the database's generated
        // key.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO notifications(player_uuid, at, kind, args, read) VALUES (?, ?, ?, ?, 0)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, player.toString());
            ps.setLong(2, at);
            ps.setString(3, kind);
            ps.setString(4, String.join(SEP, args));
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // A single-row insert yields exactly one generated key, so the first row holds the
                // new id.
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /** 안 읽은 통지 수 */
    public static int unreadCount(Connection c, UUID player) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(*) FROM notifications WHERE player_uuid = ? AND read = 0")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always returns one row, so no empty check is needed here, and a player
                // with no rows gets 0.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /** 아직 안 읽은 통지 전부, 최신순 */
    public static List<Notification> unread(Connection c, UUID player) throws SQLException {
        // Passing -1 for limit tells query to bind only the player, because this tail has just one
        // placeholder.
        return query(c, "WHERE player_uuid = ? AND read = 0 ORDER BY at DESC, id DESC", player, -1, -1);
    }

    /** 최신순 한 페이지 */
    public static List<Notification> page(Connection c, UUID player, int page, int size) throws SQLException {
        // Pages are zero-based: page 2 with size 10 gives offset 20, which returns the 21st to
        // 30th newest notifications.
        return range(c, player, page * size, size);
    }

    /** 최신순 (offset, limit) */
    public static List<Notification> range(Connection c, UUID player, int offset, int limit) throws SQLException {
        // LIMIT comes before OFFSET in the SQL, so the limit is bound as parameter 2 and the
        // offset as parameter 3, matching query's binding order.
        return query(c, "WHERE player_uuid = ? ORDER BY at DESC, id DESC LIMIT ? OFFSET ?", player, limit, offset);
    }

    /** 다 읽음 처리 */
    public static void markAllRead(Connection c, UUID player) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE notifications SET read = 1 WHERE player_uuid = ? AND read = 0")) {
            ps.setString(1, player.toString());
            ps.executeUpdate();
        }
    }

    /**
     * The tail is appended after the fixed column list, so it must start with the WHERE clause and
     * use the player as parameter 1.
     */
    private static List<Notification> query(Connection c, String tail, UUID player, int limit, int offset) throws SQLException {
        List<Notification> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, at, kind, args, read FROM notifications " + tail)) {
            ps.setString(1, player.toString());
            // A negative limit skips binding parameters 2 and 3. Any tail that contains LIMIT and
            // OFFSET must therefore be called with a limit of 0 or more.
            if (limit >= 0) { ps.setInt(2, limit); ps.setInt(3, offset); }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String raw = rs.getString(4);
                    List<String> args = raw.isEmpty() ? List.of() : Arrays.asList(raw.split(SEP, -1));
                    // The read column is stored as an integer, and any nonzero value counts as
                    // read.
                    out.add(new Notification(rs.getLong(1), rs.getLong(2), rs.getString(3),
                            List.copyOf(args), rs.getInt(5) != 0));
                }
            }
        }
        return out;
    }
}
