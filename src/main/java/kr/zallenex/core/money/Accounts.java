/*
 * Opens accounts on demand and reads them back by id. An account is identified by its owner type
 * plus owner id; `account` looks that pair up through `find` and inserts a zero-balance row only
 * when none exists, then reads the id back. `system` uses the same lookup for server-owned
 * accounts but never creates one. `balance` and `ownerOf` read a single account row by its numeric
 * id.
 */
package kr.zallenex.core.money;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

/** 계정 열기와 조회. */
public final class Accounts {
    /**
     * Owner id under which every system account (treasury, mint and so on) is stored; `system`
     * finds accounts by this id.
     */
    static final String SERVER_OWNER = "server";

    private Accounts() {}

    /**
     * Player accounts are keyed by the uuid's string form, which is the same text `ownerOf` later
     * parses back into a UUID.
     */
    public static long playerAccount(Connection c, UUID player, long now) throws SQLException {
        return account(c, AccountType.PLAYER, player.toString(), now);
    }

    /**
     * Get-or-create: an existing id is returned unchanged; otherwise a row with balance 0 and
     * created_at = now is inserted.
     */
    public static long account(Connection c, AccountType type, String ownerId, long now)
            throws SQLException {
        Optional<Long> existing = find(c, type, ownerId);
        if (existing.isPresent()) {
            return existing.get();
        }
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO accounts(owner_type, owner_id, balance, created_at) VALUES (?, ?, 0, ?)")) {
            ps.setString(1, type.name());
            ps.setString(2, ownerId);
            ps.setLong(3, now);
            ps.executeUpdate();
        }
        // The id is read back with a second lookup rather than from generated keys; if that lookup
        // still finds no row, `orElseThrow` throws NoSuchElementException.
        return find(c, type, ownerId).orElseThrow();
    }

    /** 서버 소유 시스템 계정의 id. 없으면 만들지 않고 예외를 던진다. */
    public static long system(Connection c, AccountType type) throws SQLException {
        return find(c, type, SERVER_OWNER)
                .orElseThrow(() -> new IllegalStateException("시스템 계좌 없음: " + type));
    }

    /**
     * An unknown id throws IllegalArgumentException rather than reading as a zero balance.
     */
    public static long balance(Connection c, long accountId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT balance FROM accounts WHERE id = ?")) {
            ps.setLong(1, accountId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("계좌 없음: " + accountId);
                }
                return rs.getLong(1);
            }
        }
    }

    /** 이 계정이 플레이어 계정이면 그 소유자 uuid, 아니면 비어 있다. */
    public static java.util.Optional<UUID> ownerOf(Connection c, long accountId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT owner_type, owner_id FROM accounts WHERE id = ?")) {
            ps.setLong(1, accountId);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns empty both when the id does not exist and when the owner type is not
                // PLAYER; a malformed owner id makes UUID.fromString throw.
                if (rs.next() && AccountType.PLAYER.name().equals(rs.getString(1))) {
                    return java.util.Optional.of(UUID.fromString(rs.getString(2)));
                }
                return java.util.Optional.empty();
            }
        }
    }

    /**
     * Shared by `account` and `system`; when several rows match, the id of the first row returned
     * is used.
     */
    private static Optional<Long> find(Connection c, AccountType type, String ownerId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id FROM accounts WHERE owner_type = ? AND owner_id = ?")) {
            ps.setString(1, type.name());
            ps.setString(2, ownerId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(rs.getLong(1)) : Optional.empty();
            }
        }
    }
}
