package kr.zallenex.mod.web;

import java.util.Map;

/**
 * ko_kr 번역 리소스 도우미 — 번역 문구와 은행 사유 번역.
 */
final class Lang {

    private static volatile Map<String, String> map;

    private Lang() {
    }

    private static Map<String, String> load() {
        Map<String, String> m = new java.util.HashMap<>();
        try (java.io.InputStream in = Lang.class.getResourceAsStream("/assets/utopia/lang/ko_kr.json")) {
            if (in != null) {
                com.google.gson.JsonObject o = com.google.gson.JsonParser
                        .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // A non-string value throws, and the entries already put are kept.
                o.entrySet().forEach(e -> m.put(e.getKey(), e.getValue().getAsString()));
            }
        } catch (Exception ignored) {
            // 리소스를 못 읽으면 빈 표 — 키가 그대로 보인다.
        }
        return m;
    }

    /** 키 번역 — 없는 키는 키 그대로(미번역 가시화). */
    static String get(String key, Object... args) {
        Map<String, String> m = map;
        if (m == null) {
            // There is no lock, so concurrent first calls may each load. Unlike ItemNames, a
            // failed load is also cached as an empty table.
            m = map = load();
        }
        String f = m.getOrDefault(key, key);
        try {
            // 인자가 있을 때만 % 포매팅 — 인자가 없으면 %%만 %로 바꾼다.
            // 포맷 오류는 원문을 돌려준다.
            return args.length == 0 ? f.replace("%%", "%") : String.format(f, args);
        } catch (Exception e) {
            // A format error, such as too few args, returns the unformatted template.
            return f;
        }
    }

    /** 키가 번역 리소스에 존재하는가. */
    static boolean has(String key) {
        Map<String, String> m = map;
        if (m == null) {
            m = map = load();
        }
        return m.containsKey(key);
    }

    /** 은행 사유 코드 → 한국어 문구. 없는 코드는 원문. */
    static String reason(String reason) {
        String k = "utopia.money.reason." + reason;
        // For an unknown code, has() returns the code itself rather than the full
        // "utopia.money.reason." key.
        return has(k) ? get(k) : reason;
    }
}
