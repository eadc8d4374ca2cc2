/*
 * Exposes server config values from chosen sections as string-editable entries for the settings
 * screen. entries() finds ConfigValue fields of UtopiaConfig.Server by reflection, filters them by
 * section, skip lists and published-market state, and sorts them. set() parses the input by type,
 * validates it against the spec and its paired setting, and writes and saves the value. It then
 * audits and stages announcements in a db task and delivers on the server executor. Two paths
 * bypass storage: the reference rate is published through BankRates, and the index rebase resets
 * the price index.
 */
package kr.zallenex.mod.admin;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.bank.BankRates;
import kr.zallenex.core.market.PriceIndex;
import kr.zallenex.core.market.PublishedMarket;
import kr.zallenex.core.market.PurchaseIndex;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.bank.BankActions;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.display.TitleService;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.economy.NotificationService;
import kr.zallenex.mod.market.MarketJobs;
import kr.zallenex.mod.market.MarketSync;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 경제 설정 화면의 데이터.
 * 화면이 쓰는 섹션의 {@link UtopiaConfig.Server} 항목을 뽑아와 문자열로 읽고/바꾸고,
 * 타입·범위·짝 순서 검증을 통과한 값만 적용한다. 결과 문구는 번역 키로 돌려준다. 바뀔 때마다 감사한다.
 */
public final class EconomySettings {
    /** 설정 목록에 보일 섹션(정렬 순서이기도 하다). */
    public static final List<String> SECTIONS = List.of("bank", "tax", "market", "economy", "land", "welcome", "travel", "mail", "quests",
            "taxOffice", "credit", "news", "pmarket", "display", "restart", "bugReport", "invite",
            "connection", "chunky");

    /** 목록에서 빼는 항목. */
    private static final Set<String> SKIP = Set.of("bank.savingsRateBps", "bank.savingsRateRatioBps", "bank.dailyInterestCap",
            "market.publishedEconomyEnabled");

    /** 공표 시장이 켜져 있으면 목록에서 빼는 항목. */
    private static final Set<String> LEGACY_ONLY = Set.of("market.indexPassthroughPercent",
            "market.indexExcludeReasons", "market.indexMaxDailyStepBps", "market.indexSellPassthroughPercent",
            "bank.rateReviewDays", "bank.referenceRateStepBps", "bank.referenceRateMinBps", "bank.referenceRateMaxBps",
            "bank.inflationBandBps", "bank.loanUtilizationTargetBps", "bank.loanUtilizationBandBps");

    /** 값 저장 대신 기준금리 공표로 처리되는 경로. */
    public static final String CURRENT_REFERENCE = "bank.currentReference";
    /** 가격 지수 재기준 경로. */
    public static final String INDEX_REBASE = "market.indexRebase";

    /** 설정 항목 1개. */
    public record Entry(String path, String section, ForgeConfigSpec.ConfigValue<Object> value, ForgeConfigSpec.ValueSpec spec) {
        /** 타입 글자: B(Boolean)/I(Integer)/L(Long)/D(Double)/S(String). */
        public String type() {
            spec.getClazz();
            Object v = value.get();
            // The type comes from the current value's runtime class, so any class not listed falls
            // through to S.
            if (v instanceof Boolean) return "B";
            if (v instanceof Double) return "D";
            if (v instanceof Integer) return "I";
            if (v instanceof Long) return "L";
            return "S";
        }

        /** 화면에 보일 한국어 이름. */
        public String title() {
            return SettingsHelp.describe(path).title();
        }

        public SettingsLayout.Place place() {
            return SettingsLayout.place(path);
        }

        /** 설명+범위+해석 힌트. */
        public String label() {
            // Builds a multi-line label from the title, the description, a range line only when
            // the range is non-empty, and a hint computed from the current value, which is
            // likewise omitted when empty.
            SettingsHelp.Described d = SettingsHelp.describe(path);
            String hint = SettingsHelp.hint(path, value.get());
            return d.title() + "\n" + d.desc() + (d.range().isEmpty() ? "" : "\n범위: " + d.range())
                    + (hint.isEmpty() ? "" : "\n" + hint);
        }
    }

    private EconomySettings() {}

    /** 현재 공표 시장 상태 기준의 항목. */
    public static List<Entry> entries() {
        // Visibility depends on whether the published market is active; while it is, the
        // LEGACY_ONLY paths are hidden.
        return entries(MarketJobs.publishedActive());
    }

    /** 내보내지는 항목(구조화된 ConfigValue 기반). */
    public static List<Entry> entries(boolean published) {
        List<Entry> out = new ArrayList<>();
        // getFields lists the public fields of UtopiaConfig.Server; only ConfigValue-typed ones
        // are read, from the SERVER instance.
        for (Field f : UtopiaConfig.Server.class.getFields()) {
            if (!ForgeConfigSpec.ConfigValue.class.isAssignableFrom(f.getType())) continue;
            try {
                @SuppressWarnings("unchecked")
                ForgeConfigSpec.ConfigValue<Object> v = (ForgeConfigSpec.ConfigValue<Object>) f.get(UtopiaConfig.SERVER);
                // The dotted path, for example bank.savingsRateBps, is the key used by SKIP,
                // LEGACY_ONLY, find and orderedBounds. Its first element is the section.
                String path = String.join(".", v.getPath());
                String section = v.getPath().get(0);
                if (!SECTIONS.contains(section) || SKIP.contains(path)) continue;
                if (published && LEGACY_ONLY.contains(path)) continue;
                Object spec = UtopiaConfig.SERVER_SPEC.getSpec().get(v.getPath());
                // A value with no ValueSpec in SERVER_SPEC is dropped, because set validates
                // through spec.test.
                if (!(spec instanceof ForgeConfigSpec.ValueSpec vs)) continue;
                out.add(new Entry(path, section, v, vs));
            } catch (IllegalAccessException e) {
                Utopia.LOG.warn("[Utopia] 설정 항목을 읽지 못함: {}", f.getName());
            }
        }
        // Sorts by layout order first, then by the section's position in SECTIONS; List.sort is
        // stable, so ties keep the getFields order.
        out.sort(Comparator.comparingInt((Entry e) -> e.place().order())
                .thenComparingInt(e -> SECTIONS.indexOf(e.section())));
        return out;
    }

    public static Optional<Entry> find(String path) {
        // Rebuilds the list by reflection on each call and matches the exact path, so an unknown
        // path or one hidden right now yields empty, which set reports as unknown.
        return entries().stream().filter(e -> e.path().equals(path)).findFirst();
    }

    /** 입력 문자열을 해당 타입 값으로 파싱. 형식이 깨지면 null. S(문자열)는 입력을 그대로 쓴다. */
    static Object parse(Entry e, String raw) {
        // Commas and percent signs are removed first, so 1,000 reads as 1000 and 5% reads as 5.
        String s = raw.strip().replace(",", "").replace("%", "");
        try {
            return switch (e.type()) {
                case "B" -> switch (s) {
                    // The match is case-sensitive, so TRUE in capitals or any other word yields
                    // null.
                    case "true", "1", "켜기", "예" -> Boolean.TRUE;
                    case "false", "0", "끄기", "아니오" -> Boolean.FALSE;
                    default -> null;
                };
                // Malformed or out-of-type-range numbers throw NumberFormatException, which
                // becomes null below; value ranges are left to the spec.
                case "I" -> Integer.parseInt(s);
                case "L" -> Long.parseLong(s);
                // 퍼센트 유량(D)은 화면 입력을 백분율로 읽는다: 1.8% → 0.018.
                case "D" -> new BigDecimal(s).movePointLeft(2).doubleValue();
                // Strings use the raw input, so commas and percent signs are kept; blank input
                // gives null.
                case "S" -> raw.strip().isEmpty() ? null : raw.strip();
                default -> null;
            };
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** 현재 값 표시(Double이면 퍼센트로 바꿔 %를 덧붙인다). */
    public static String display(Entry e) {
        Object v = e.value().get();
        // 퍼센트 유량(D)은 소수 배율이 아니라 퍼센트로 보여준다 — 0.018을 1.8%로.
        if (v instanceof Double d) {
            // Going through String.valueOf keeps the shortest decimal form, so 0.5 shows as 50%
            // rather than a long binary expansion.
            return new BigDecimal(String.valueOf(d))
                    .movePointRight(2).stripTrailingZeros().toPlainString() + "%";
        }
        return String.valueOf(v);
    }

    /** 알림 방식 정화 — TITLE/BOTH가 아니면 NOTIFY. */
    public static String mode(String modeRaw) {
        // Any value other than TITLE or BOTH, including null, becomes NOTIFY, so later checks see
        // only three modes.
        return !"TITLE".equals(modeRaw) && !"BOTH".equals(modeRaw) ? "NOTIFY" : modeRaw;
    }

    /** TITLE만 아니면 공지를 보낸다. */
    private static boolean notify(String mode) {
        // NOTIFY and BOTH stage an announcement; TITLE stages none.
        return !"TITLE".equals(mode);
    }

    /** TITLE/BOTH일 때 전 접속자에게 타이틀로 알린다. */
    private static void title(UtopiaServer u, String modeRaw, String title, String body) {
        // TITLE and BOTH send a title; title and body travel as one string joined by |.
        if (!"NOTIFY".equals(modeRaw)) {
            TitleService.titleAll(u.server(), title + "|" + body);
        }
    }

    /**
     * 설정 항목을 바꾼다(기본 NOTIFY). 값이 타입·범위·순서 검증을 통과할 때만 적용(ConfigValue.set → 저장)하고
     * 감사한다. 성공 시 "saved", 형식/검증 실패 "invalid", 없는 항목 "unknown"을 돌려준다.
     */
    public static CompletableFuture<String> set(UUID actor, String actorName, String path, String raw) {
        return set(actor, actorName, path, raw, "NOTIFY");
    }

    /**
     * 설정 변경: 검증 → 저장 → 감사·공지 → 타이틀.
     */
    public static synchronized CompletableFuture<String> set(UUID actor, String actorName,
                                                String path, String raw, String modeRaw) {
        // The method is synchronized, so the validate, set and save steps of two calls do not
        // interleave; the db and delivery stages run later, outside the lock.
        UtopiaServer u = UtopiaServer.get();
        String mode = mode(modeRaw);
        // 기준금리는 값 저장이 아니라 공표로 처리한다.
        if (CURRENT_REFERENCE.equals(path)) return setReference(actor, actorName, raw, mode);
        // 가격 지수 재기준 — 공표 시장이 켜져 있으면 거부한다.
        if (INDEX_REBASE.equals(path)) {
            long now = System.currentTimeMillis();
            return u.db().submit(c -> {
                if (PublishedMarket.active(c))
                    return "utopia.settings.result.rebase_unavailable";
                // Rebase sets the index to 10000 and audits the old value, for example 12500 ->
                // 10000.
                int before = PriceIndex.current(c);
                PriceIndex.set(c, 10000);
                AuditLog.record(c, now, actor, actorName, "market.index_rebase", null,
                        "index " + before + " -> 10000");
                return "utopia.settings.result.rebased";
            }).thenApplyAsync(key -> {
                // Only a successful rebase broadcasts the market; the refusal key passes through
                // unchanged.
                if ("utopia.settings.result.rebased".equals(key))
                    MarketSync.broadcast();
                return key;
            }, u.server());
        }
        Optional<Entry> found = find(path);
        if (found.isEmpty()) return CompletableFuture.completedFuture("utopia.settings.result.unknown");
        Entry e = found.get();
        Object v = parse(e, raw);
        // Three gates: parsing must succeed, the spec must accept the value, and paired settings
        // must stay ordered. Any failure returns invalid without touching the config.
        if (v == null || !e.spec().test(v) || !orderedBounds(path, v)) {
            return CompletableFuture.completedFuture("utopia.settings.result.invalid");
        }
        // before and after are display strings taken around the write, so the audit and
        // announcement match the screen's format, for example 1.8% -> 2.5%.
        String before = display(e);
        // The value is written and saved before the db task runs, so a later audit failure leaves
        // the new value in place.
        e.value().set(v);
        e.value().save();
        String after = display(e);
        long now = System.currentTimeMillis();
        String label = e.title();
        return u.db().submit(c -> {
            AuditLog.record(c, now, actor, actorName, "config.set", path, before + " -> " + after + " (" + mode + ")");
            // With TITLE the staged list is empty, so deliver gets nothing while the title step
            // still runs.
            return notify(mode)
                    ? NotificationService.stageAnnouncement(c, now, "settings.changed", List.of(label, before, after, path))
                    : List.<NotificationService.Delivery>of();
        }).thenApplyAsync(d -> {
            NotificationService.deliver(u, d);
            title(u, mode, "&6경제 설정 변경", "&f" + label + ": &7" + before + " &f→ &e" + after);
            Utopia.LOG.info("[Utopia] 경제 설정 변경 {}: {} -> {} ({})", path, before, after, actorName);
            return "utopia.settings.result.saved";
        }, u.server());
    }

    /**
     * 짝을 이루는 설정의 순서 불변식 — 바꾸려는 값을 짝의 현재값과 비교한다.
     * 구매 바구니와 가중치 상한은 함께 파싱해 검사한다.
     */
    private static boolean orderedBounds(String path, Object value) {
        UtopiaConfig.Server cfg = UtopiaConfig.SERVER;
        // Basket and weight cap are checked together: the new value is combined with the stored
        // value of the other and parsed, and an IllegalArgumentException means invalid.
        if (path.equals("market.purchaseBasket") || path.equals("market.purchaseWeightCapBps")) {
            try {
                PurchaseIndex.Basket.parse(
                        path.equals("market.purchaseBasket") ? (String) value : cfg.purchaseBasket.get(),
                        path.equals("market.purchaseWeightCapBps") ? (int) value : (int) cfg.purchaseWeightCapBps.get());
                return true;
            } catch (IllegalArgumentException invalid) {
                return false;
            }
        }
        // Each pair compares the new value with the stored partner. For example,
        // priceReferenceDays 5 is rejected while priceReferenceMinDays is 7, which keeps min ≤
        // max.
        return switch (path) {
            case "market.priceReferenceDays" -> (int) value >= (int) cfg.priceReferenceMinDays.get();
            case "market.priceReferenceMinDays" -> (int) value <= (int) cfg.priceReferenceDays.get();
            case "market.purchaseMinBuyers" -> (int) value <= (int) cfg.purchaseMaxBuyers.get();
            case "market.purchaseMaxBuyers" -> (int) value >= (int) cfg.purchaseMinBuyers.get();
            case "bank.observedMinRateBps" -> (int) value <= (int) cfg.observedMaxRateBps.get();
            case "bank.observedMaxRateBps" -> (int) value >= (int) cfg.observedMinRateBps.get();
            case "market.oneWayMinDays" -> (int) value <= (int) cfg.oneWayDays.get();
            case "market.oneWayDays" -> (int) value >= (int) cfg.oneWayMinDays.get();
            default -> true;
        };
    }

    /** 현재 기준금리와 파생 금리. */
    public static CompletableFuture<BankRates> currentRates() {
        return UtopiaServer.get().db().submit(c -> BankRates.current(c, BankActions.ratePolicy()));
    }

    /** 기준금리 공표 — 퍼센트 입력을 bps(0~10000)로 바꿔 공표하고 감사·공지한다. */
    private static CompletableFuture<String> setReference(UUID actor, String actorName, String raw, String mode) {
        int bps;
        try {
            // Percent text becomes basis points: 2.5 gives 250 and 2.55% gives 255. Unlike parse,
            // commas are not stripped, and intValueExact rejects 2.555.
            bps = new BigDecimal(raw.strip().replace("%", "")).movePointRight(2).intValueExact();
        } catch (ArithmeticException | NumberFormatException ex) {
            return CompletableFuture.completedFuture("utopia.settings.result.invalid");   // 소수 bps = 거절
        }
        // 0 to 10000 bps covers 0% to 100%.
        if (bps < 0 || bps > 10000) return CompletableFuture.completedFuture("utopia.settings.result.invalid");
        UtopiaServer u = UtopiaServer.get();
        long now = System.currentTimeMillis();
        long worldDay = Fees.worldDay();
        return u.db().submit(c -> {
            // The old rates are read before publish so the audit can show the old and new
            // reference rate.
            BankRates before = BankRates.current(c, BankActions.ratePolicy());
            BankRates r = BankRates.publish(c, bps, BankActions.ratePolicy(), worldDay);
            AuditLog.record(c, now, actor, actorName, "bank.rate_set", null,
                    BankRates.percent(before.referenceBps()) + " -> " + BankRates.percent(r.referenceBps())
                            + " savings=" + BankRates.percent(r.savingsBps()) + " loan=" + BankRates.percent(r.loanBps())
                            + " transferFee=" + BankRates.percent(r.transferFeeBps()));
            List<NotificationService.Delivery> d = notify(mode)
                    ? NotificationService.stageAnnouncement(c, now, "bank.rates",
                    List.of(BankRates.percent(r.referenceBps()), BankActions.termDailyPercent(r.referenceBps()),
                            BankRates.percent(r.loanBps()), BankRates.percent(r.transferFeeBps())))
                    : List.<NotificationService.Delivery>of();
            // The title text is built from the published rates inside the db task and carried out
            // with the deliveries in an Object array.
            return new Object[]{d, "&f기준금리 " + BankRates.percent(r.referenceBps())
                    + " · 예금 하루 " + BankActions.termDailyPercent(r.referenceBps())
                    + " · 대출 " + BankRates.percent(r.loanBps())};
        }).thenApplyAsync(p -> {
            @SuppressWarnings("unchecked") List<NotificationService.Delivery> d =
                    (List<NotificationService.Delivery>) p[0];
            NotificationService.deliver(u, d);
            title(u, mode, "&6기준금리 공표", (String) p[1]);
            return "utopia.settings.result.rate_published";
        }, u.server());
    }

}
