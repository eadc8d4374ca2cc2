package kr.zallenex.core.update;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Pattern;

/**
 * SHA-256 해시 문자열을 다루는 도우미입니다.
 */
public final class SelfUpdate {
    /** 64자리 16진수 SHA-256 형식. */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-fA-F]{64}");

    /**
     * 유틸리티 클래스이므로 인스턴스를 만들 수 없습니다.
     */
    private SelfUpdate() {}

    /**
     * 해시 문자열 형식을 검증합니다.
     *
     * @param s 형식 검증할 SHA-256 해시 문자열
     * @return 64자리 16진수 형식이면 {@code true}
     */
    public static boolean validSha256(final String s) {
        // Null gives false, and both upper and lower case are accepted.
        return s != null && SHA256.matcher(s).matches();
    }

    /**
     * JVM이 제공하는 SHA-256 구현을 생성합니다.
     *
     * @return 새 SHA-256 MessageDigest
     */
    public static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected. It is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * SHA-256 바이트 배열을 소문자 16진수 문자열로 변환합니다.
     *
     * @param hash 변환할 SHA-256 원본 바이트
     * @return 소문자 16진수 SHA-256 문자열
     */
    public static String hex(final byte[] hash) {
        // Output is always lowercase, so compare it with sameHash against hashes that may be
        // uppercase.
        return HexFormat.of().formatHex(hash);
    }

    /**
     * 대소문자 차이를 무시하고 SHA-256 문자열 일치를 확인합니다.
     *
     * @param a 비교할 SHA-256 문자열 A
     * @param b 비교할 SHA-256 문자열 B
     * @return 두 값이 같으면 {@code true}
     */
    public static boolean sameHash(final String a, final String b) {
        // A null on either side gives false.
        return a != null && a.equalsIgnoreCase(b);
    }
}
