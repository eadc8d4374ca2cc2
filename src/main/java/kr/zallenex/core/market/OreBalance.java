package kr.zallenex.core.market;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** 광석 채굴 보상 가격. */
public final class OreBalance {
    /** 채굴 보상 = 평균 드랍 × 산물 가격 × 0.64. */
    static final double FACTOR = 0.64;

    public record Ore(String product, double fortuneAverage) {}

    /**
     * Insertion order is kept, so plan lists ores in this order, with deepslate entries after.
     */
    public static final Map<String, Ore> ORES = new LinkedHashMap<>();
    private static final Map<String, String> SAME_PRICE = new LinkedHashMap<>();

    static {
        ORES.put("minecraft:coal_ore", new Ore("minecraft:coal", 2.2));
        ORES.put("minecraft:iron_ore", new Ore("minecraft:raw_iron", 2.2));
        ORES.put("minecraft:copper_ore", new Ore("minecraft:raw_copper", 7.700000000000001));
        ORES.put("minecraft:gold_ore", new Ore("minecraft:raw_gold", 2.2));
        ORES.put("minecraft:lapis_ore", new Ore("minecraft:lapis_lazuli", 14.3));
        ORES.put("minecraft:redstone_ore", new Ore("minecraft:redstone", 6.0));
        ORES.put("minecraft:nether_quartz_ore", new Ore("minecraft:quartz", 2.2));
        ORES.put("minecraft:nether_gold_ore", new Ore("minecraft:gold_nugget", 8.8));
        ORES.put("minecraft:diamond_ore", new Ore("minecraft:diamond", 2.2));
        ORES.put("minecraft:emerald_ore", new Ore("minecraft:emerald", 2.2));
        // 심층암 광석은 일반 광석과 같은 가격을 쓴다.
        for (String n : new String[]{"coal", "iron", "copper", "gold", "lapis", "redstone", "diamond"}) {
            SAME_PRICE.put("minecraft:deepslate_" + n + "_ore", "minecraft:" + n + "_ore");
        }
    }

    private OreBalance() {}

    /** 심층암 → 일반 광석. 가격은 일반 광석 기준. */
    public static String priceId(String itemId) {
        return SAME_PRICE.getOrDefault(itemId, itemId);
    }

    /** 이 광석과 같은 가격을 쓰는 심층암 광석 목록. */
    public static List<String> sharing(String itemId) {
        // Reverse lookup over SAME_PRICE. An ore with no deepslate twin gives an empty list.
        return SAME_PRICE.entrySet().stream()
                .filter(e -> e.getValue().equals(itemId)).map(Map.Entry::getKey).toList();
    }

    /** itemKey → 채굴당 지급액. 산물 기준가가 없거나 0 이하인 광석은 엔트리를 내지 않는다. */
    public static Map<String, Long> plan(Function<String, Long> marketBase) {
        Map<String, Long> out = new LinkedHashMap<>();
        for (var e : ORES.entrySet()) {
            Long p = marketBase.apply(e.getValue().product());
            // A skipped ore also leaves out its deepslate twin, because the copy below needs the
            // normal entry.
            if (p == null || p <= 0) continue;
            // The 1e-9 stops float error from pushing an exact integer up by one. For example, 2.2
            // × 10 × 0.64 = 14.08 rounds up to 15. The result is never below 1.
            out.put(e.getKey(), Math.max(1L, (long) Math.ceil(
                    e.getValue().fortuneAverage() * p * FACTOR - 1e-9)));
        }
        // Copies run after all normal ores are priced, so each deepslate ore equals its twin.
        SAME_PRICE.forEach((deep, normal) -> { if (out.containsKey(normal)) out.put(deep, out.get(normal)); });
        // 심층암 에메랄드 광석은 일반 에메랄드 광석의 두 배.
        if (out.containsKey("minecraft:emerald_ore")) {
            // Only set when emerald ore got a price. Deepslate emerald is not in SAME_PRICE, so
            // nothing overwrites this.
            out.put("minecraft:deepslate_emerald_ore", out.get("minecraft:emerald_ore") * 2);
        }
        return out;
    }
}
