/*
 * Makes eight-character codes from a 32-symbol alphabet, formats them for display, and turns user
 * input back into a canonical form whose hash is what gets compared.
 */
package kr.zallenex.core.invite;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Random;

import kr.zallenex.core.update.SelfUpdate;

/**
 * 인증 코드: 헷갈리는 글자(0·O·1·I)를 뺀 8글자. 보여 줄 때는 "ABCD-EFGH"처럼 가운데에 줄표를
 * 넣고, 입력은 {@link #normalize}로 원래 8글자로 되돌린 뒤 {@link #hash}로 비교한다.
 */
public final class InviteCodes {
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int LENGTH = 8;

    private InviteCodes() {}

    public static String generate(Random r) {
        StringBuilder sb = new StringBuilder(LENGTH);
        // Each of the eight positions is drawn independently, giving 32^8 = 2^40 possible codes.
        for (int i = 0; i < LENGTH; i++) sb.append(ALPHABET.charAt(r.nextInt(ALPHABET.length())));
        return sb.toString();
    }

    /** "ABCDEFGH" → "ABCD-EFGH". Other lengths are shown as they are. */
    public static String display(String code) {
        return code.length() == LENGTH ? code.substring(0, 4) + "-" + code.substring(4) : code;
    }

    /**
     * Upper-cases and keeps only letters and digits, so "abcd-efgh", " ABCD EFGH " and "ABCDEFGH"
     * are the same code. Stored hashes depend on this: changing it orphans existing codes.
     */
    public static String normalize(String input) {
        if (input == null) return "";
        StringBuilder sb = new StringBuilder();
        // Locale.ROOT keeps upper-casing independent of the default locale; anything outside A–Z
        // and 0–9, including non-ASCII letters, is dropped.
        for (char ch : input.toUpperCase(Locale.ROOT).toCharArray()) {
            if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) sb.append(ch);
        }
        return sb.toString();
    }

    /** SHA-256 of the normalized code as lowercase hex. */
    public static String hash(String normalized) {
        return SelfUpdate.hex(SelfUpdate.digest().digest(normalized.getBytes(StandardCharsets.UTF_8)));
    }
}
