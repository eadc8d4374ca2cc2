/*
 * Parses and checks a server-signed mod pack list, then lets callers compare local files against
 * it. verify takes an envelope whose first line is a base64 Ed25519 signature over everything
 * after it and checks that signature with the given public key. It then parses a tab-separated
 * header and one line per mod jar, plus one line per config file in format 2, rejecting malformed,
 * oversized or duplicate lines. Only verify calls the private constructor, which keeps a copy of
 * the bytes and their SHA-256 as the revision. matches and hash then compare a local file's size
 * and SHA-256 with an entry or config.
 */
package kr.zallenex.core.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** 서버가 발행한 명시적 모드팩 목록이다. Ed25519 서명을 확인한 뒤에만 만들어진다. */
public final class PackManifest {
    /** 서명 한 줄과 모드팩 목록 한 파일의 최대 크기. */
    public static final int MAX_ENVELOPE_BYTES = 64 * 1024;
    /** 개별 모드 파일의 최대 크기. */
    public static final long MAX_FILE_BYTES = 512L * 1024 * 1024;
    /**
     * Mod ids are a lowercase letter followed by 1 to 63 lowercase letters, digits or underscores,
     * so 2 to 64 chars in all.
     */
    private static final Pattern ID = Pattern.compile("[a-z][a-z0-9_]{1,63}");
    private static final Pattern VERSION = Pattern.compile("[0-9A-Za-z][0-9A-Za-z._-]{0,39}");
    /**
     * Only lowercase hex is accepted, the same form hex() produces, so hash strings can be
     * compared with equals.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");
    /**
     * Digits only, so parseLong never sees a sign such as "+5", which it would otherwise accept.
     */
    private static final Pattern DECIMAL = Pattern.compile("[0-9]+");
    /** Windows가 장치 예약 이름으로 다루는 값이다. */
    private static final Set<String> DEVICES = Set.of("CON", "PRN", "AUX", "NUL", "CONIN$", "CONOUT$",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

    /**
     * One jar in the pack: primary id, file name, SHA-256 in lowercase hex, byte size, and the
     * extra ids that share the file in format 2.
     */
    public record Entry(String id, String name, String sha256, long size, List<String> aliases) {
        public Entry(String id, String name, String sha256, long size) {
            this(id, name, sha256, size, List.of());
        }
    }

    /** 모드가 참조하는 설정 파일 하나. 내용 해시가 경로와 함께 서명된다. */
    public record Config(String path, String sha256, long size) {}

    /** 설정은 파일당 1 MiB, 팩당 128개로 제한한다. */
    public static final long MAX_CONFIG_BYTES = 1024 * 1024;
    public static final int MAX_CONFIGS = 128;

    private final byte[] envelope;
    /**
     * Lowercase hex SHA-256 of the whole envelope, signature line included.
     */
    private final String revision;
    private final long sequence;
    private final String version;
    private final List<Entry> entries;
    private final List<Config> configs;

    private PackManifest(byte[] envelope, long sequence, String version, List<Entry> entries,
                         List<Config> configs) {
        // The bytes are cloned and the lists copied into unmodifiable ones, so later changes to
        // the caller's array or lists do not reach the manifest.
        this.envelope = envelope.clone();
        this.revision = hex(digest().digest(envelope));
        this.sequence = sequence;
        this.version = version;
        this.entries = List.copyOf(entries);
        this.configs = List.copyOf(configs);
    }

    public static PackManifest verify(byte[] envelope, String base64PublicKey) throws IOException {
        if (envelope == null || envelope.length == 0 || envelope.length > MAX_ENVELOPE_BYTES) {
            throw new IOException("모드팩 목록의 크기가 올바르지 않습니다.");
        }
        int newline = -1;
        for (int i = 0; i < envelope.length; ++i) {
            if (envelope[i] == '\n') {
                newline = i;
                break;
            }
        }
        // A 64-byte Ed25519 signature base64-encodes to 88 chars (22 groups of 4), so the first
        // newline must sit at index 88; the envelope must also end in a newline.
        if (newline != 88 || envelope[envelope.length - 1] != '\n') {
            throw new IOException("모드팩 서명 형식이 올바르지 않습니다.");
        }

        try {
            String encodedSignature = new String(envelope, 0, newline, StandardCharsets.US_ASCII);
            byte[] signature = Base64.getDecoder().decode(encodedSignature);
            // Re-encoding and comparing rejects other spellings of the same bytes, so each
            // signature has only one accepted text form.
            if (signature.length != 64
                    || !Base64.getEncoder().encodeToString(signature).equals(encodedSignature)) {
                throw new IOException("모드팩 서명 형식이 올바르지 않습니다.");
            }
            byte[] spki = Base64.getDecoder().decode(base64PublicKey);
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki));
            Signature verification = Signature.getInstance("Ed25519");
            verification.initVerify(key);
            // Only the bytes after the first newline are signed, the final newline included.
            verification.update(envelope, newline + 1, envelope.length - newline - 1);
            if (!verification.verify(signature)) {
                throw new IOException("모드팩 서명을 확인할 수 없습니다.");
            }
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            throw new IOException("모드팩 서명 또는 공개키가 올바르지 않습니다.", e);
        }

        // The payload may hold only tab, newline and printable ASCII, so carriage returns are
        // refused and the US_ASCII decode below loses nothing.
        for (int i = newline + 1; i < envelope.length; ++i) {
            int value = envelope[i] & 0xff;
            if (value != '\n' && value != '\t' && (value < 0x20 || value > 0x7e)) {
                throw new IOException("모드팩 목록에 허용되지 않는 문자가 있습니다.");
            }
        }
        String payload = new String(envelope, newline + 1, envelope.length - newline - 1,
                StandardCharsets.US_ASCII);
        // The -1 limit keeps the empty string after the final newline, so 3 to 400 pieces means a
        // header, 1 to 398 item lines and that empty tail; an empty line in the middle splits into
        // one field and fails the field count.
        String[] lines = payload.split("\n", -1);
        if (lines.length < 3 || lines.length > 400 || !lines[lines.length - 1].isEmpty()) {
            throw new IOException("모드팩 목록 항목 수가 올바르지 않습니다.");
        }
        String[] header = lines[0].split("\t", -1);
        // The header is a format tag, a sequence number and a version, separated by tabs; only the
        // tag selects format 2.
        boolean v2 = header.length == 3 && header[0].equals("utopia-pack-2");
        if (header.length != 3 || (!v2 && !header[0].equals("utopia-pack-1"))
                || !VERSION.matcher(header[2]).matches() || header[2].contains("..")) {
            throw new IOException("모드팩 목록 머리말이 올바르지 않습니다.");
        }
        // The sequence must be a positive decimal that fits in a long.
        long sequence = positiveLong(header[1], "목록 번호");

        List<Entry> entries = new ArrayList<>(lines.length - 2);
        List<Config> configs = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        Set<String> configPaths = new HashSet<>();
        boolean containsUtopia = false;
        for (int i = 1; i < lines.length - 1; ++i) {
            String[] fields = lines[i].split("\t", -1);
            // 설정 항목 — v2만. "config\t경로\tsha256\t크기" 꼴이다.
            if (v2 && fields.length == 4 && fields[0].equals("config")) {
                if (!validConfigPath(fields[1]) || !HASH.matcher(fields[2]).matches()) {
                    throw new IOException("모드팩 설정 항목이 올바르지 않습니다.");
                }
                long size = positiveLong(fields[3], "설정 파일 크기");
                // The count is checked before the add, so at most 128 configs pass; paths are
                // folded to lower case, so "A.toml" and "a.toml" count as the same path.
                if (size > MAX_CONFIG_BYTES || configs.size() >= MAX_CONFIGS
                        || !configPaths.add(fold(fields[1]))) {
                    throw new IOException("모드팩 설정 항목이 중복되거나 너무 큽니다.");
                }
                configs.add(new Config(fields[1], fields[2], size));
                continue;
            }
            if (fields.length != 4 || !validName(fields[1])
                    || !HASH.matcher(fields[2]).matches()) {
                throw new IOException("모드팩 항목이 올바르지 않습니다.");
            }
            // v2는 한 파일을 여러 모드 id가 공유하게 한다. 별칭은 v2에서만,
            // "config"는 설정 항목이라 예약된다.
            String[] itemIds = fields[0].split(",", -1);
            if (itemIds.length > 1 && !v2) {
                throw new IOException("모드팩 항목이 올바르지 않습니다.");
            }
            for (String itemId : itemIds) {
                // An empty id from a stray comma, as in "a,,b", fails the pattern; in format 1,
                // "config" stays an ordinary id.
                if (!ID.matcher(itemId).matches() || (itemId.equals("config") && v2)) {
                    throw new IOException("모드팩 항목이 올바르지 않습니다.");
                }
            }
            long size = positiveLong(fields[3], "파일 크기");
            // The name is folded before the duplicate check, and an oversized file skips that
            // check. Every id, aliases included, goes into one set shared with all other entries,
            // so an alias may not repeat any id used elsewhere.
            boolean fresh = size <= MAX_FILE_BYTES
                    && names.add(fold(fields[1]));
            for (String itemId : itemIds) fresh &= ids.add(itemId);
            if (!fresh) {
                throw new IOException("모드팩 항목이 중복되거나 파일이 너무 큽니다.");
            }
            // Only a primary id of utopia counts; an alias utopia does not satisfy the check
            // below.
            containsUtopia |= itemIds[0].equals("utopia");
            // subList(1, n) holds the ids after the first one and is empty for a single id.
            entries.add(new Entry(itemIds[0], fields[1], fields[2], size,
                    List.of(itemIds).subList(1, itemIds.length)));
        }
        if (!containsUtopia) {
            throw new IOException("모드팩에 Utopia가 없습니다.");
        }
        return new PackManifest(envelope, sequence, header[2], entries, configs);
    }

    public String revision() {
        return revision;
    }

    public long sequence() {
        return sequence;
    }

    public String version() {
        return version;
    }

    public List<Entry> entries() {
        return entries;
    }

    /** 서명된 목록 원문의 복사본. */
    byte[] envelope() {
        return envelope.clone();
    }

    public List<Config> configs() {
        return configs;
    }

    /**
     * 설정 경로 문법: 1~4단 경로, 한 단은 1~64자.
     * `..`와 마침표로 끝나는 단은 validConfigPath에서 따로 거부한다.
     */
    static final Pattern CONFIG_PATH =
            Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,63}(/[A-Za-z0-9][A-Za-z0-9._-]{0,63}){0,3}");

    /** 설정 파일로 인정하는 확장자. */
    private static final Set<String> CONFIG_EXTENSIONS =
            Set.of("properties", "toml", "json", "json5", "cfg", "ini", "txt", "yaml", "yml");

    static boolean validConfigPath(String path) {
        // For example, "config/sodium.toml" passes, while "a..b/x.toml" matches the pattern but
        // fails the ".." check; the pattern limits each segment to 64 chars, and this check caps
        // the whole path at 128.
        if (path == null || path.length() > 128 || !CONFIG_PATH.matcher(path).matches()
                || path.contains("..")) return false;
        String[] segments = path.split("/");
        for (String segment : segments) {
            // "sodium.toml." 같은 마침표 끝은 Windows가 조용히 잘라내 이름이 어긋난다.
            if (segment.endsWith(".")) return false;
            // "NUL"도 "NUL.txt"도 Windows에서는 장치다 — 확장자가 붙어도 예약 이름이다.
            int dot = segment.indexOf('.');
            String stem = dot < 0 ? segment : segment.substring(0, dot);
            if (DEVICES.contains(stem.toUpperCase(Locale.ROOT))) return false;
        }
        // The extension is taken after the last dot of the last segment and compared in lower
        // case, so "Sodium.TOML" passes and a file name with no dot fails.
        String file = segments[segments.length - 1];
        int dot = file.lastIndexOf('.');
        return dot > 0 && CONFIG_EXTENSIONS.contains(file.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    static boolean validName(String name) {
        // A name must be printable ASCII without Windows-forbidden characters, so it cannot hold a
        // path separator; it must also end in .jar in any case and must not end in a space or dot.
        if (name == null || name.isEmpty() || name.length() > 128
                || name.endsWith(" ") || name.endsWith(".")
                || !name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            return false;
        }
        for (int i = 0; i < name.length(); ++i) {
            char value = name.charAt(i);
            if (value < 0x20 || value > 0x7e || "<>:\"/\\|?*".indexOf(value) >= 0) {
                return false;
            }
        }
        // The name ends with .jar, so a dot always exists; the stem before the first dot loses its
        // trailing spaces, so "aux .jar" is caught as AUX.
        int dot = name.indexOf('.');
        String stem = name.substring(0, dot).stripTrailing().toUpperCase(Locale.ROOT);
        return !DEVICES.contains(stem);
    }

    /** 대소문자 비구분 파일시스템에서 같은 이름을 중복으로 잡기 위한 비교 키. */
    static String fold(String name) {
        // Locale.ROOT keeps the folding independent of the default locale.
        return name.toLowerCase(Locale.ROOT);
    }

    /** 한 개의 명시 핀이 로컬 파일과 일치하는지 확인한다. */
    public static boolean matches(Path file, Entry entry) throws IOException {
        return matches(file, entry.sha256(), entry.size());
    }

    /** 로컬 파일이 주어진 크기와 SHA-256 해시에 일치하는지 확인한다(Entry와 설정 공용). */
    static boolean matches(Path file, String sha256, long size) throws IOException {
        // With NOFOLLOW_LINKS a symbolic link is not a regular file, so links never match; the
        // size check runs first, so a file of the wrong size is never hashed.
        return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                && Files.size(file) == size
                && hash(file).equals(sha256);
    }

    static String hash(Path file) throws IOException {
        MessageDigest digest = digest();
        // Reads in 64 KiB chunks, so large jars are hashed without loading them whole.
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            for (int read; (read = input.read(buffer)) != -1;) {
                if (read != 0) digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // JVM이 SHA-256 제공을 보장한다.
        }
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** 바이트 배열의 SHA-256 해시를 16진 문자열로 계산한다. */
    static String hashBytes(byte[] value) {
        return hex(digest().digest(value));
    }

    /**
     * For example, "007" gives 7, while "0", "-1", "+5" and values past Long.MAX_VALUE all become
     * an IOException naming the label.
     */
    private static long positiveLong(String value, String label) throws IOException {
        try {
            if (!DECIMAL.matcher(value).matches()) {
                throw new NumberFormatException();
            }
            long parsed = Long.parseLong(value);
            if (parsed <= 0) throw new NumberFormatException();
            return parsed;
        } catch (NumberFormatException e) {
            throw new IOException(label + "이(가) 올바르지 않습니다.", e);
        }
    }
}
