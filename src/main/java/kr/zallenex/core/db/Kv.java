/*
 * Reads and upserts single values in the kv table by key, with one prepared statement per call, on
 * whatever connection and transaction the caller supplies.
 */
package kr.zallenex.core.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * kv 테이블의 키-값 저장. 정수는 INTEGER, 문자열은 TEXT로 저장된다.
 * 호출한 쪽 연결·트랜잭션 안에서 쓰며 스스로 커밋하지 않는다.
 */
public final class Kv {
    private static final String GET = "SELECT value FROM kv WHERE key = ?";
    /**
     * The upsert replaces the value of an existing key, so each key holds only its latest value.
     */
    private static final String SET =
            "INSERT INTO kv(key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value";

    private Kv() {}

    /** 키가 없거나 값이 NULL이면 def. */
    public static long getLong(Connection c, String key, long def) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(GET)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return def;
                long value = rs.getLong(1);
                // wasNull tells a stored 0 apart from SQL NULL; only NULL falls back to def.
                return rs.wasNull() ? def : value;
            }
        }
    }

    /** 키가 없으면 def. 정수 값은 10진 문자열로 읽힌다. */
    public static String getString(Connection c, String key, String def) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(GET)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // A row whose value is NULL returns null, not def; def applies only when the key
                // is absent.
                return rs.next() ? rs.getString(1) : def;
            }
        }
    }

    public static void setLong(Connection c, String key, long value) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(SET)) {
            ps.setString(1, key);
            // The value column has no declared type, so a bound long is stored as INTEGER.
            ps.setLong(2, value);
            ps.executeUpdate();
        }
    }

    /** 빈 문자열도 값으로 저장한다 (삭제가 아니다). */
    public static void setString(Connection c, String key, String value) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(SET)) {
            ps.setString(1, key);
            // A null value is bound as SQL NULL, which getLong then reads as def.
            ps.setString(2, value);
            ps.executeUpdate();
        }
    }
}
