package kr.zallenex.core.web;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** 대시보드 계정 — 비밀번호는 평문이 아니라 PBKDF2-HMAC-SHA256 해시로 저장한다. */
public final class DashboardUsers {
    private DashboardUsers() {}

    // 새 해시에 쓰는 PBKDF2-HMAC-SHA256 반복 횟수. 저장된 해시에 반복 횟수가 함께 담기므로
    // 검증은 저장된 값으로 한다.
    public static final int ITERATIONS = 210000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns a 256-bit (32-byte) key. A missing algorithm becomes an unchecked
     * IllegalStateException.
     */
    static byte[] derive(char[] password, byte[] salt, int iterations) {
        try {
            var spec = new PBEKeySpec(password, salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2를 쓸 수 없음", e);
        }
    }

    /** "pbkdf2$반복수$솔트(base64)$해시(base64)" */
    public static String hash(String password) {
        // Each call uses a fresh 16-byte salt, so the same password hashes to different strings.
        // Compare with matches(), never with string equality.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        var b = Base64.getEncoder();
        return "pbkdf2$" + ITERATIONS + "$" + b.encodeToString(salt) + "$"
                + b.encodeToString(derive(password.toCharArray(), salt, ITERATIONS));
    }

    /** 상수 시간 비교 */
    public static boolean matches(String stored, String password) {
        // Base64 contains no '$', so a well-formed value splits into exactly four parts. split
        // drops trailing empty fields, so a missing hash fails the length check.
        String[] p = stored == null ? new String[0] : stored.split("\\$");
        if (p.length != 4 || !p[0].equals("pbkdf2")) return false;
        try {
            int it = Integer.parseInt(p[1]);
            // 손상된 행의 터무니없는 반복 횟수는 받아들이지 않는다.
            if (it < 1 || it > 10_000_000) return false;
            byte[] salt = Base64.getDecoder().decode(p[2]);
            byte[] want = Base64.getDecoder().decode(p[3]);
            byte[] got = derive((password == null ? "" : password).toCharArray(), salt, it);
            // isEqual's running time does not depend on where the bytes first differ.
            return MessageDigest.isEqual(want, got);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // 계정이 없을 때도 matches()를 정확히 1회 실행하기 위한 폴백 해시 —
    // 미존재 계정이 즉시 반환되면 응답 시간 차이로 계정 존재 여부가 샌다.
    private static final String DUMMY =
            "pbkdf2$" + ITERATIONS + "$AAAAAAAAAAAAAAAAAAAAAA==$" +
            "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";

    /**
     * 계정 확인 — 없는 계정도 같은 해시 비용을 치르고 끝낸다(존재 여부 추론 방지).
     */
    public static boolean verify(Connection c, String username, String password) throws SQLException {
        Optional<String> stored = stored(c, username == null ? "" : username);
        if (stored.isEmpty()) {
            matches(DUMMY, password); // 결과는 버리고 지연만 맞춘다
            return false;
        }
        return matches(stored.get(), password);
    }

    /** 저장된 비밀번호 해시 조회 */
    public static Optional<String> stored(Connection c, String username) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT password_hash FROM dashboard_users WHERE username = ?")) {
            ps.setString(1, username);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(rs.getString(1)) : Optional.empty();
            }
        }
    }

    /**
     * For an existing username only the hash changes, and created_at keeps its first value. Each
     * call rehashes with the current ITERATIONS.
     */
    public static void set(Connection c, String username, String password, long now) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO dashboard_users(username, password_hash, created_at) VALUES (?, ?, ?) "
                        + "ON CONFLICT(username) DO UPDATE SET password_hash = excluded.password_hash")) {
            ps.setString(1, username);
            ps.setString(2, hash(password));
            ps.setLong(3, now);
            ps.executeUpdate();
        }
    }
}
