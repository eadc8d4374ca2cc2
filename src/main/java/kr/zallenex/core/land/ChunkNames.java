package kr.zallenex.core.land;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * <b>청크 이름표</b> — 땅마다 붙이는 이름.
 *
 * <p>이름은 적을 때의 소유자와 함께 저장된다. 조회는 현재 소유자와 일치하는
 * 행만 돌려주므로, 소유자가 바뀐 땅의 옛 이름은 지우지 않아도 보이지 않는다.
 */
public final class ChunkNames {

    /** 청크 이름 길이 상한(코드 포인트 수). */
    public static final int MAX_LENGTH = 20;

    private ChunkNames() {}

    /**
     * 이름이 유효한가 — 앞뒤 공백을 뺀 뒤 비어 있지 않고, {@link #MAX_LENGTH}자
     * 이하이며, §(0xA7)와 제어문자(0x20 미만)가 없어야 한다.
     */
    public static boolean valid(String name) {
        // null is invalid rather than an exception.
        if (name == null) return false;
        String s = name.strip();
        // Checks run on the stripped text, so an all-blank name is invalid. set() stores the same
        // stripped text, so what is stored is what was checked. Length counts code points, so an
        // emoji outside the BMP counts as 1 although its length() is 2.
        return !s.isEmpty()
                // 길이는 글자(코드 포인트) 수로 센다.
                && s.codePointCount(0, s.length()) <= MAX_LENGTH
                // § 서식 문자와 제어문자를 막는다.
                && s.chars().noneMatch(ch -> ch == 0xA7 || ch < 0x20);
    }

    /**
     * 땅 ID → 이름 맵.
     *
     * <p>적을 때의 소유자가 현재 소유자와 같은 행만 돌려준다.
     */
    public static Map<Long, String> current(Connection c) throws SQLException {
        // claim_id is the upsert conflict key in set(), so each claim yields at most one entry.
        // Claims with no matching name row are absent.
        Map<Long, String> out = new HashMap<>();
        // The owner columns in the join hide names written under a previous owner.
        String sql = "SELECT n.claim_id, n.name FROM chunk_names n "
                + "JOIN claims cl ON cl.id = n.claim_id "
                + "AND cl.owner_type = n.owner_type AND cl.owner_id = n.owner_id";
        try (PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.put(rs.getLong(1), rs.getString(2));
        }
        return out;
    }

    /**
     * 이름을 적거나 갈아 끼운다. 없던 행이면 새로 만든다 — UPSERT다.
     *
     * <p>소유자는 넘겨받은 땅의 현재 소유자로 함께 갱신된다.
     */
    static void set(Connection c, ClaimInfo ci, String name, long now) throws SQLException {
        // No valid() check is made here, so callers must validate first. The owner is overwritten
        // on every call, which makes a rewritten name visible again after an ownership change.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO chunk_names (claim_id, owner_type, owner_id, name, updated_at) "
                        + "VALUES (?, ?, ?, ?, ?) "
                        + "ON CONFLICT (claim_id) DO UPDATE SET "
                        + "owner_type = excluded.owner_type, owner_id = excluded.owner_id, "
                        + "name = excluded.name, updated_at = excluded.updated_at")) {
            ps.setLong(1, ci.id());
            ps.setString(2, ci.ownerType().name());
            ps.setString(3, ci.ownerId());
            ps.setString(4, name.strip());
            ps.setLong(5, now);
            ps.executeUpdate();
        }
    }

    /** 이름표를 뗀다. 없던 이름표면 아무 일도 없다. */
    static void clear(Connection c, long claimId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "DELETE FROM chunk_names WHERE claim_id = ?")) {
            ps.setLong(1, claimId);
            ps.executeUpdate();
        }
    }
}
