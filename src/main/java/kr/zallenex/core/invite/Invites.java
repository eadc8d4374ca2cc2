/*
 * Stores invite codes in the invites table and moves each row through its statuses. create cancels
 * any earlier PENDING row for the nickname and inserts a new one holding only the hash of the
 * normalized code. check compares the input against that hash and records the outcome as VERIFIED,
 * EXPIRED, REMOVED or a higher attempt count. Every read goes through query, which turns the
 * columns listed in COLS into Invite records. Nicknames are matched through name_lower, so lookups
 * ignore case while the name column keeps the original spelling.
 */
package kr.zallenex.core.invite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * 인증 코드 수명주기 CRUD.
 *
 * <ul>
 *   <li>닉네임당 PENDING은 최대 1개 — 재발급은 이전 코드를 CANCELLED로 만든다.</li>
 *   <li>만료 판정은 {@code now >= expiresAt}(경계 포함).</li>
 *   <li>오답이 쌓이면 {@code maxAttempts}회째에 REMOVED가 된다.</li>
 * </ul>
 *
 * <p>상태 변화는 {@link #check}의 반환값으로 알린다.
 */
public final class Invites {

    /** check() 결과. */
    public enum CheckResult {
        /**
         * The stored hash matched the input, and the row has just become VERIFIED.
         */
        OK,
        /** 오답. 시도 횟수는 증가했다. */
        WRONG,
        /** 오답이 한도에 닿아 REMOVED가 됐거나 이미 REMOVED다. */
        REMOVED,
        /** 만료되어 EXPIRED가 됐다. */
        EXPIRED,
        /** PENDING이 아니다(없거나 이미 처리된 코드). */
        NOT_PENDING
    }

    /**
     * query reads these columns by position (1 to 8), so their order must match the Invite
     * constructor arguments there; code_hash is deliberately not listed.
     */
    private static final String COLS =
            "id, name, uuid, inviter_uuid, created_at, expires_at, attempts, status";

    private Invites() {}

    /**
     * 코드를 발급한다.
     *
     * <p>같은 닉네임의 이전 PENDING을 CANCELLED로 만들고 새로 넣는다.
     *
     * <p>{@code inviter}가 null이면 이 닉네임의 초대 기록 중 초대자가 있는
     * 가장 최근 것의 초대자를 이어받는다.
     *
     * @param inviter 초대자, 또는 null(이어받기)
     * @return 생성된 레코드 (평문 {@code code}는 저장되지 않는다)
     */
    public static Invite create(Connection c, String name, UUID uuid, UUID inviter,
                                String code, long now, long validMs) throws SQLException {
        // Locale.ROOT keeps lowercasing independent of the server locale, so the same nickname
        // always maps to the same name_lower key.
        String lower = name.toLowerCase(Locale.ROOT);
        // Inheriting the inviter keeps reissued codes tied to the player who first invited this
        // nickname, which InviteRewards.inviterOf later reads from VERIFIED rows.
        if (inviter == null) {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT inviter_uuid FROM invites WHERE name_lower = ? "
                    + "AND inviter_uuid IS NOT NULL ORDER BY id DESC LIMIT 1")) {
                ps.setString(1, lower);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        inviter = UUID.fromString(rs.getString(1));
                    }
                }
            }
        }

        // Cancelling before the insert keeps at most one PENDING row per nickname.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE invites SET status = 'CANCELLED' WHERE name_lower = ? AND status = 'PENDING'")) {
            ps.setString(1, lower);
            ps.executeUpdate();
        }

        long id;
        // Columns that are not listed here (attempts, status) take their values from the table
        // schema.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO invites(name, name_lower, uuid, inviter_uuid, code_hash, created_at, expires_at) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.setString(2, lower);
            ps.setString(3, uuid.toString());
            ps.setString(4, inviter == null ? null : inviter.toString());
            // Normalizing before hashing makes check accept any input that normalizes to the same
            // form as the issued code.
            ps.setString(5, InviteCodes.hash(InviteCodes.normalize(code)));
            ps.setLong(6, now);
            ps.setLong(7, now + validMs);
            ps.executeUpdate();
            try (ResultSet k = ps.getGeneratedKeys()) {
                k.next();
                id = k.getLong(1);
            }
        }
        // Reading the row back returns the stored values, including those filled in by the schema.
        return byId(c, id).orElseThrow();
    }

    public static Optional<Invite> byId(Connection c, long id) throws SQLException {
        List<Invite> l = query(c, "WHERE id = ?", ps -> ps.setLong(1, id));
        return l.isEmpty() ? Optional.empty() : Optional.of(l.get(0));
    }

    /** 플레이어의 활성 코드(PENDING이고 만료 전). */
    public static Optional<Invite> activeFor(Connection c, UUID uuid, long now) throws SQLException {
        List<Invite> l = query(c,
                "WHERE uuid = ? AND status = 'PENDING' AND expires_at > ? " +
                        "ORDER BY id DESC LIMIT 1",
                ps -> {
                    ps.setString(1, uuid.toString());
                    ps.setLong(2, now);
                });
        return l.isEmpty() ? Optional.empty() : Optional.of(l.get(0));
    }

    /**
     * 코드를 대조한다.
     *
     * <p>만료 판정이 시도 한도보다 먼저다. 만료된 코드로 시도해도 시도 횟수를 늘리지
     * 않는다.
     */
    public static CheckResult check(Connection c, long id, String input, long now, int maxAttempts)
            throws SQLException {
        Optional<Invite> o = byId(c, id);
        if (o.isEmpty()) return CheckResult.NOT_PENDING;
        Invite inv = o.get();

        // REMOVED is reported separately from other finished states, so repeated tries on a
        // discarded code keep returning REMOVED.
        if (inv.status() == InviteStatus.REMOVED) return CheckResult.REMOVED;
        if (inv.status() != InviteStatus.PENDING) return CheckResult.NOT_PENDING;

        // now >= expiresAt → 만료 (경계 포함).
        if (now >= inv.expiresAt()) {
            setStatus(c, id, InviteStatus.EXPIRED);
            return CheckResult.EXPIRED;
        }

        String hash;
        // The hash is fetched separately because Invite records do not carry it.
        try (PreparedStatement ps = c.prepareStatement("SELECT code_hash FROM invites WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                hash = rs.getString(1);
            }
        }
        if (hash.equals(InviteCodes.hash(InviteCodes.normalize(input)))) {
            setStatus(c, id, InviteStatus.VERIFIED);
            return CheckResult.OK;
        }

        // The count comes from the snapshot read at the start of check and is written as an
        // absolute value, not added to the stored one.
        int attempts = inv.attempts() + 1;
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE invites SET attempts = ? WHERE id = ?")) {
            ps.setInt(1, attempts);
            ps.setLong(2, id);
            ps.executeUpdate();
        }
        // With maxAttempts 3 and 2 earlier misses, this miss makes attempts 3, so 3 >= 3 and the
        // code becomes REMOVED.
        if (attempts >= maxAttempts) {
            setStatus(c, id, InviteStatus.REMOVED);
            return CheckResult.REMOVED;
        }
        return CheckResult.WRONG;
    }

    /**
     * 닉네임의 가장 최근 PENDING 코드를 취소한다.
     *
     * <p>PENDING이 없으면 빈 Optional을 돌려준다.
     */
    public static Optional<Invite> cancel(Connection c, String name) throws SQLException {
        List<Invite> l = query(c,
                "WHERE name_lower = ? AND status = 'PENDING' ORDER BY id DESC LIMIT 1",
                ps -> ps.setString(1, name.toLowerCase(Locale.ROOT)));
        if (l.isEmpty()) return Optional.empty();
        // The returned record is the snapshot taken before the update, so its status still reads
        // PENDING.
        setStatus(c, l.get(0).id(), InviteStatus.CANCELLED);
        return Optional.of(l.get(0));
    }

    /**
     * 만료됐는데 아직 PENDING인 코드를 EXPIRED로 바꾼다.
     *
     * @return 만료 처리된 초대들
     */
    public static List<Invite> expire(Connection c, long now) throws SQLException {
        List<Invite> l = query(c,
                "WHERE status = 'PENDING' AND expires_at <= ?",
                ps -> ps.setLong(1, now));
        // Each row is updated one at a time, and the returned records keep their earlier PENDING
        // status.
        for (Invite i : l) {
            setStatus(c, i.id(), InviteStatus.EXPIRED);
        }
        return l;
    }

    /**
     * 이 초대자의 기록 — 닉네임별 가장 최신 기록 중 이 초대자의 것만, 최신순으로.
     */
    public static List<Invite> byInviter(Connection c, UUID inviter, int limit) throws SQLException {
        // The subquery keeps only the newest row for each nickname, so a nickname whose latest
        // invite names a different inviter drops out of this inviter's list.
        return query(c,
                "WHERE inviter_uuid = ? AND id IN " +
                        "(SELECT MAX(id) FROM invites GROUP BY name_lower) " +
                        "ORDER BY id DESC LIMIT ?",
                ps -> {
                    ps.setString(1, inviter.toString());
                    ps.setInt(2, limit);
                });
    }

    /** 닉네임의 최신 초대 기록. */
    public static Optional<Invite> latestByName(Connection c, String name) throws SQLException {
        List<Invite> l = query(c,
                "WHERE name_lower = ? ORDER BY id DESC LIMIT 1",
                ps -> ps.setString(1, name.toLowerCase(Locale.ROOT)));
        return l.isEmpty() ? Optional.empty() : Optional.of(l.get(0));
    }

    /**
     * The status is overwritten without checking the current value, so each caller is responsible
     * for choosing a valid transition.
     */
    public static void setStatus(Connection c, long id, InviteStatus status) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("UPDATE invites SET status = ? WHERE id = ?")) {
            ps.setString(1, status.name());
            ps.setLong(2, id);
            ps.executeUpdate();
        }
    }

    // --- 내부 ---

    private interface Binder { void bind(PreparedStatement ps) throws SQLException; }

    /**
     * tail supplies the WHERE, ORDER and LIMIT clauses, and binder fills its placeholders in the
     * same order.
     */
    private static List<Invite> query(Connection c, String tail, Binder binder) throws SQLException {
        List<Invite> list = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT " + COLS + " FROM invites " + tail)) {
            binder.bind(ps);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // inviter_uuid can be NULL for invites that have no inviter, so it is mapped
                    // to a null UUID.
                    String inv = rs.getString(4);
                    list.add(new Invite(
                            rs.getLong(1),
                            rs.getString(2),
                            UUID.fromString(rs.getString(3)),
                            inv == null ? null : UUID.fromString(inv),
                            rs.getLong(5), rs.getLong(6), rs.getInt(7),
                            InviteStatus.valueOf(rs.getString(8))));
                }
            }
        }
        return list;
    }
}
