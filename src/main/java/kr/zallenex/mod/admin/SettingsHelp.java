/*
 * Loads a JSON resource of per-setting help once into a cached map keyed by dotted config path. It
 * then pairs each entry with the matching ForgeConfigSpec value to build the title, summary,
 * description and range text for the admin settings screen. describe finds the spec through
 * UtopiaConfig.SERVER_SPEC and falls back to the spec comment, or to the path itself, when help
 * text is missing. It passes the help entry's unit to range, which formats the spec's min and max
 * for that unit. The first call to of, describe, hint or paths triggers the load.
 */
package kr.zallenex.mod.admin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.core.time.RealTime;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 관리자 설정 화면의 설명 사전 ({@code assets/utopia/settings_help.json}, 점 경로로 조회). 금액은 원 단위.
 * 단위: {@code gameDays} = 게임 일(현실 시간 병기) / {@code realDays} = 현실 일 / {@code gameHours} = 게임 시간(게임
 * 1시간 = 현실 50초) / {@code realHours} = 현실 시간 / {@code kstHour} = 한국 시각. desc 가 없으면 ForgeConfigSpec
 * 주석을 설명으로 쓴다.
 */
public final class SettingsHelp {
    /**
     * One help entry as read from the JSON; a key missing from the JSON becomes an empty string,
     * so no component is null.
     */
    public record Help(String title, String unit, String summary, String desc) {}

    /** 경로 하나의 제목·요약·설명·범위 문구. */
    public record Described(String path, String title, String summary, String desc, String range) {}

    /**
     * Written only once, after the whole map is built, so a reader never sees a half-filled map;
     * concurrent first calls may each build one and the last write stays.
     */
    private static volatile Map<String, Help> map;

    private SettingsHelp() {}

    /**
     * On a missing resource or any parse error the map is still cached, holding whatever was
     * parsed before the failure, and it is never read again.
     */
    private static Map<String, Help> map() {
        Map<String, Help> m = map;
        if (m == null) {
            m = new HashMap<>();
            try (InputStream in = SettingsHelp.class.getResourceAsStream("/assets/utopia/settings_help.json")) {
                if (in != null) {
                    JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                        // Keys starting with an underscore and non-object values are skipped, so
                        // they never become help entries.
                        if (e.getKey().startsWith("_")
                                || !e.getValue().isJsonObject()) {
                            continue;
                        }
                        JsonObject o = e.getValue().getAsJsonObject();
                        m.put(e.getKey(), new Help(str(o, "title"), str(o, "unit"), str(o, "summary"), str(o, "desc")));
                    }
                }
            } catch (Exception ex) {
                // The exception is logged as a warning and not rethrown, so describe and range
                // still work from spec comments alone.
                Utopia.LOG.warn("[Utopia] 설정 설명 파일을 읽지 못함: {}", ex.toString());
            }
            map = m;
        }
        return m;
    }

    /**
     * A value that is not a JSON primitive makes getAsString throw, which aborts the load through
     * the catch in map().
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsString() : "";
    }

    /** 설명이 없는 경로면 empty. */
    public static Optional<Help> of(String path) {
        return Optional.ofNullable(map().get(path));
    }

    /**
     * 경로의 값(spec)에서 범위를 읽어 설명과 한 쌍으로 낸다 — 설명 데이터에 범위를 따로 적지 않는다.
     * desc 가 없으면 ForgeConfigSpec 주석을 후퇴 설명으로 쓴다.
     */
    public static Described describe(String path) {
        // A null spec means the path names a config section or nothing at all; range then returns
        // an empty string.
        var spec = spec(path);
        // Fallback text is the stripped spec comment, or the raw path when there is no spec or
        // comment, so the screen always shows some label.
        String comment = spec != null && spec.getComment() != null
                ? spec.getComment().strip()
                : path;
        // Without a help entry the title becomes the fallback text and the unit is empty, which
        // sends range to its plain default format.
        Help h = of(path).orElse(new Help(comment, "", "", ""));
        // A help entry whose desc is empty also takes the spec comment, even when it has its own
        // title and summary.
        String desc = h.desc().isEmpty()
                ? comment
                : h.desc();
        return new Described(path, h.title(), h.summary(), desc, range(h.unit(), spec));
    }

    private static ForgeConfigSpec.ValueSpec spec(String path) {
        // Splits the path on dots, e.g. "bank.loanDays" becomes ["bank", "loanDays"], and walks
        // the nested spec config with that list.
        var node = UtopiaConfig.SERVER_SPEC.getSpec().get(Arrays.asList(path.split("\\.")));
        return node instanceof ForgeConfigSpec.ValueSpec vs
                ? vs
                : null;
    }

    /** 범위 문구 — 수치는 unit 의미에 따라 환산한 값으로 적는다(게임 일은 현실 시간 병기 등). */
    static String range(String unit, ForgeConfigSpec.ValueSpec spec) {
        if (spec == null) {
            return "";
        }
        // A Boolean spec gets the on/off text even when the JSON gives it another unit.
        if ("bool".equals(unit) || spec.getClazz() == Boolean.class) {
            return "켜기 / 끄기";
        }
        if ("mode".equals(unit)) {
            return "설명에 있는 값 중 하나를 그대로 입력";
        }
        if ("text".equals(unit)) {
            return "글자 (쉼표로 여러 개)";
        }
        // Units past this point need a numeric range; a value with no range, such as a plain
        // string or list, gets an empty range text.
        var r = spec.getRange();
        if (r == null) {
            return "";
        }
        Object min = r.getMin();
        Object max = r.getMax();
        // The unit here is never null, since Help components come from str() or the empty
        // fallback; an unknown unit falls through to the plain min ~ max form.
        return switch (unit) {
            case "won" -> won(min) + " ~ " + won(max);
            case "ms" -> num(min) + " ~ " + num(max) + " 밀리초 (1000 = 1초)";
            case "seconds" -> num(min) + " ~ " + num(max) + "초 (현실)";
            case "minutes" -> num(min) + " ~ " + num(max) + "분 (현실)";
            case "kstHour" -> num(min) + " ~ " + num(max) + "시 (한국 시간)";
            case "realHours" -> num(min) + " ~ " + num(max) + "시간 (현실)";
            case "gameHours" ->
                num(min) + " ~ " + num(max) + " 게임 시간 (게임 1시간 = 현실 50초)";
            case "realDays" -> num(min) + " ~ " + num(max) + " 현실 일";
            // For example min 1 and max 30 prints "1 ~ 30" game days, followed by the RealTime
            // text for 1 and for 30 game days in parentheses.
            case "gameDays" ->
                num(min) + " ~ " + num(max) + " 게임 일 (현실 " + RealTime.ofGameDays(lng(min)) + " ~ "
                        + RealTime.ofGameDays(lng(max)) + ", 게임 1일 = 현실 20분)";
            // Basis points are printed raw and then as a percent, e.g. 50 ~ 250 adds "0.5% ~
            // 2.5%".
            case "bps" -> num(min) + " ~ " + num(max) + " (100 = 1%, 곧 " + bps(min) + " ~ " + bps(max) + ")";
            // Ratios are fractions, so a min of 0.05 prints as 5%.
            case "ratio" -> pct(min) + " ~ " + pct(max) + " (퍼센트로 입력, 예: 5 = 5%)";
            case "percent" -> num(min) + "% ~ " + num(max) + "%";
            default -> num(min) + " ~ " + num(max);
        };
    }

    /**
     * Non-numeric bounds count as zero, so they never throw here.
     */
    private static long lng(Object o) {
        return o instanceof Number n ? n.longValue() : 0L;
    }

    private static String num(Object o) {
        // The maximum long or int value stands for no limit and prints as the unlimited text
        // instead of a huge grouped number.
        if (o instanceof Long l && l == Long.MAX_VALUE || o instanceof Integer i && i == Integer.MAX_VALUE) {
            return "제한 없음";
        }
        return o instanceof Number n ? MoneyText.grouped(n.longValue()) : String.valueOf(o);
    }

    private static String won(Object o) {
        String n = num(o);
        // The unlimited text gets no currency suffix; every other value gets the won suffix
        // appended.
        return n.equals("제한 없음") ? n : n + "원";
    }

    private static String bps(Object o) {
        long v = lng(o);
        // Whole percents drop the decimal: 300 gives "3%", while 250 fails the modulo test and
        // gives "2.5%".
        return (v % 100 == 0 ? String.valueOf(v / 100) : String.valueOf(v / 100.0)) + "%";
    }

    private static String pct(Object o) {
        double d = o instanceof Number n ? n.doubleValue() : 0.0;
        // Rounds to the nearest whole percent, so 0.125 becomes 13%.
        long p = Math.round(d * 100.0);
        return p + "%";
    }

    /** gameDays 설정 값의 현실 시간 풀이 줄. 다른 단위이거나 설명이 없으면 빈 문자열. */
    public static String hint(String path, Object value) {
        Help h = of(path).orElse(null);
        // Only numeric values of a path whose unit is gameDays get a hint; an unknown path or
        // another unit returns an empty string.
        if (h != null && "gameDays".equals(h.unit()) && value instanceof Number n) {
            return RealTime.hint(n.longValue());
        }
        return "";
    }

    public static List<String> paths() {
        // Returns an unmodifiable copy of the keys in HashMap order, which is unspecified, so
        // callers must sort it themselves.
        return List.copyOf(map().keySet());
    }
}
