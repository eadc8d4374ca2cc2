/*
 * Stores chat messages for auditing, searches them by player and keyword, and deletes entries
 * older than a given time. record caps each message at 512 characters, search builds its SQL from
 * whichever filters are given and pages either newest first or forward from a known id, and prune
 * returns how many rows it removed.
 */
package kr.zallenex.core.web;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 채팅 감사 로그 — 메시지를 기록하고, 검색하고, 오래된 기록을 지운다.
 */
public final class ChatLog {
    private ChatLog() {}

    public static void record(Connection c, long at, UUID uuid, String name, String channel, String message)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO chat_log(at, uuid, name, channel, message) VALUES (?, ?, ?, ?, ?)")) {
            ps.setLong(1, at);
            ps.setString(2, uuid.toString());
            ps.setString(3, name);
            ps.setString(4, channel);
            // Messages over 512 UTF-16 characters are cut to the first 512 before being stored.
            ps.setString(5, message.length() > 512 ? message.substring(0, 512) : message);
            ps.executeUpdate();
        }
    }

    /**
     * 플레이어/메시지 키워드로 검색. afterId > 0이면 "그 id보다 큰 것만 오름차순으로" 가져오는 커서,
     * afterId == 0이면 최신순 페이지네이션. 두 모드는 WHERE 한 조건(id > ?)과 ORDER BY 방향만 다르다.
     */
    public static List<Map<String, Object>> search(Connection c, String uuid, String text,
                                                    long afterId, int limit, int offset) throws SQLException {
        // WHERE 1=1 lets every optional filter below be appended with AND no matter which ones
        // apply.
        var sql = new StringBuilder(
                "SELECT id, at, uuid, name, channel, message FROM chat_log WHERE 1=1");
        List<Object> args = new ArrayList<>();
        if (uuid != null && !uuid.isEmpty()) {
            sql.append(" AND uuid = ?");
            args.add(uuid);
        }
        if (text != null && !text.isEmpty()) {
            // The same pattern is bound twice, once per column, and the ESCAPE clause makes
            // backslash the pattern's escape character.
            sql.append(" AND (message LIKE ? ESCAPE '\\' OR name LIKE ? ESCAPE '\\')");
            // The % on both sides matches the text anywhere in the message or name.
            String like = "%" + Queries.escapeLike(text) + "%";
            args.add(like);
            args.add(like);
        }
        if (afterId > 0) {
            // In cursor mode the offset is still applied after id > afterId, so callers usually
            // pass 0.
            sql.append(" AND id > ? ORDER BY id ASC");
            args.add(afterId);
        } else {
            sql.append(" ORDER BY id DESC");
        }
        sql.append(" LIMIT ? OFFSET ?");
        args.add(limit);
        args.add(offset);
        return Queries.rows(c, sql.toString(), args.toArray());
    }

    /** before 이전(at 기준)의 로그 삭제 */
    public static int prune(Connection c, long before) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM chat_log WHERE at < ?")) {
            ps.setLong(1, before);
            // Returns the number of deleted rows.
            return ps.executeUpdate();
        }
    }
}
