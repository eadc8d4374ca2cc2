/*
 * Builds, once at class load, a fixed table of item-id base prices and a parallel item-to-category
 * table, then exposes the prices directly and the categories through a lookup that falls back to
 * "misc". The static block walks group by group: it sets the shared cat field, then calls p for
 * each item, which records that item with the current cat in both maps. Because both maps keep
 * insertion order, iterating PRICES yields items in the order of the block. A separate immutable
 * correction map with a version number sits beside the defaults, and this class itself never reads
 * it.
 */
package kr.zallenex.mod.market;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Built-in base prices and categories. */
public final class MarketDefaults {

    /**
     * Item id to base price, filled only by p during class initialization. Insertion order follows
     * the static block, so the ore group comes first and the tools group last. It is a public
     * mutable map, so every caller shares this one instance.
     */
    public static final Map<String, Long> PRICES = new LinkedHashMap<>();
    /**
     * Item id to category key, written in lockstep with PRICES by p. It is private, so reads
     * always go through category() and its "misc" fallback.
     */
    private static final Map<String, String> CATEGORY = new LinkedHashMap<>();

    /** Category keys, in order. */
    public static final List<String> CATEGORIES = List.of("all", "ore", "block", "wood", "farm",
            "food", "mob", "nether", "redstone", "deco", "misc");

    /**
     * Holds the category that p stamps on new entries. Java runs static initializers in textual
     * order, so this value is set before the static block runs, and each group in the block
     * reassigns it before its p calls.
     */
    private static String cat = "misc";

    /** p(id, price) tags the current category; category(...) looks it up. */
    private static void p(String id, long price) {
        // putIfAbsent makes the first registration of an id win, so a later p for the same id
        // changes neither its price nor its category. For example, prismarine_shard is first added
        // under "block" at 5, and its second call in the mob group is ignored, so category returns
        // "block".
        PRICES.putIfAbsent(id, price);
        // Uses the same putIfAbsent rule as the price, so the two maps always agree on which call
        // defined an id.
        CATEGORY.putIfAbsent(id, cat);
    }

    /**
     * Returns the category recorded for an id, or "misc" for any id p never saw. For example,
     * "minecraft:diamond" gives "ore" and an unregistered id gives "misc". No item is ever stamped
     * "all", the first key of CATEGORIES, so this method never returns it.
     */
    public static String category(String itemId) {
        return CATEGORY.getOrDefault(itemId, "misc");
    }

    static {
        // ── ore & ingot & metal ────────────────────────────
        cat = "ore";
        // Storage blocks are priced at nine times the unit price. Coal at 4 gives coal_block at
        // 36, iron_ingot at 12 gives iron_block at 108, and diamond at 250 gives diamond_block at
        // 2250.
        p("minecraft:coal", 4);
        p("minecraft:charcoal", 3);
        p("minecraft:coal_block", 36);
        p("minecraft:raw_iron", 9);
        p("minecraft:iron_ingot", 12);
        p("minecraft:iron_nugget", 1);
        p("minecraft:iron_block", 108);
        p("minecraft:raw_iron_block", 81);
        p("minecraft:raw_copper", 3);
        p("minecraft:copper_ingot", 4);
        p("minecraft:copper_block", 36);
        p("minecraft:raw_copper_block", 27);
        p("minecraft:raw_gold", 25);
        p("minecraft:gold_ingot", 30);
        p("minecraft:gold_nugget", 3);
        p("minecraft:gold_block", 270);
        p("minecraft:raw_gold_block", 225);
        p("minecraft:redstone", 4);
        p("minecraft:redstone_block", 36);
        p("minecraft:lapis_lazuli", 6);
        p("minecraft:lapis_block", 54);
        p("minecraft:quartz", 6);
        p("minecraft:quartz_block", 24);
        p("minecraft:diamond", 250);
        p("minecraft:diamond_block", 2250);
        p("minecraft:emerald", 120);
        p("minecraft:emerald_block", 1080);
        p("minecraft:netherite_scrap", 900);
        p("minecraft:ancient_debris", 900);
        p("minecraft:netherite_ingot", 3800);
        p("minecraft:amethyst_shard", 8);
        p("minecraft:amethyst_block", 32);
        p("minecraft:flint", 2);
        p("minecraft:glowstone_dust", 4);
        // ore blocks
        p("minecraft:coal_ore", 4); p("minecraft:deepslate_coal_ore", 4);
        p("minecraft:iron_ore", 9); p("minecraft:deepslate_iron_ore", 9);
        p("minecraft:copper_ore", 3); p("minecraft:deepslate_copper_ore", 3);
        p("minecraft:gold_ore", 25); p("minecraft:deepslate_gold_ore", 25);
        p("minecraft:redstone_ore", 16); p("minecraft:deepslate_redstone_ore", 16);
        p("minecraft:lapis_ore", 24); p("minecraft:deepslate_lapis_ore", 24);
        p("minecraft:diamond_ore", 250); p("minecraft:deepslate_diamond_ore", 250);
        p("minecraft:emerald_ore", 120); p("minecraft:deepslate_emerald_ore", 120);
        // Ore blocks mostly match their drop, as with iron_ore at 9 and raw_iron at 9, while
        // redstone_ore at 16 and lapis_ore at 24 sit above theirs. Each deepslate variant matches
        // its plain ore.
        p("minecraft:nether_quartz_ore", 6); p("minecraft:nether_gold_ore", 12);

        // ── building blocks ────────────────────────────
        cat = "block";
        // Raw stone variants sit at 1, and blocks crafted from several items cost more. For
        // example, bricks at 12 is four brick at 3, and clay at 8 is four clay_ball at 2.
        p("minecraft:cobblestone", 1);
        p("minecraft:stone", 1);
        p("minecraft:smooth_stone", 2);
        p("minecraft:stone_bricks", 1);
        p("minecraft:mossy_cobblestone", 2);
        p("minecraft:deepslate", 1);
        p("minecraft:cobbled_deepslate", 1);
        p("minecraft:deepslate_bricks", 1);
        p("minecraft:andesite", 1);
        p("minecraft:granite", 1);
        p("minecraft:diorite", 1);
        p("minecraft:polished_andesite", 1);
        p("minecraft:polished_granite", 1);
        p("minecraft:polished_diorite", 1);
        p("minecraft:tuff", 1);
        p("minecraft:calcite", 2);
        p("minecraft:dripstone_block", 2);
        p("minecraft:pointed_dripstone", 1);
        p("minecraft:sand", 1);
        p("minecraft:red_sand", 1);
        p("minecraft:sandstone", 4);
        p("minecraft:red_sandstone", 4);
        p("minecraft:gravel", 1);
        p("minecraft:dirt", 1);
        p("minecraft:coarse_dirt", 1);
        p("minecraft:grass_block", 2);
        p("minecraft:podzol", 2);
        p("minecraft:mycelium", 3);
        p("minecraft:mud", 1);
        p("minecraft:packed_mud", 2);
        p("minecraft:mud_bricks", 2);
        p("minecraft:clay_ball", 2);
        p("minecraft:clay", 8);
        p("minecraft:brick", 3);
        p("minecraft:bricks", 12);
        p("minecraft:terracotta", 9);
        p("minecraft:glass", 2);
        p("minecraft:glass_pane", 1);
        p("minecraft:tinted_glass", 36);
        p("minecraft:obsidian", 20);
        p("minecraft:crying_obsidian", 25);
        p("minecraft:snowball", 1);
        p("minecraft:snow_block", 4);
        p("minecraft:ice", 2);
        p("minecraft:packed_ice", 18);
        p("minecraft:blue_ice", 160);
        p("minecraft:moss_block", 3);
        p("minecraft:prismarine_shard", 5);
        p("minecraft:prismarine_crystals", 6);
        p("minecraft:prismarine", 20);
        p("minecraft:prismarine_bricks", 45);
        p("minecraft:dark_prismarine", 45);
        p("minecraft:sea_lantern", 50);
        p("minecraft:sponge", 60);
        p("minecraft:white_concrete", 1);
        p("minecraft:gray_concrete", 1);
        p("minecraft:black_concrete", 1);
        p("minecraft:white_concrete_powder", 1);
        p("minecraft:glowstone", 16);

        // ── wood & trees ───────────────────────────
        cat = "wood";
        // Registers a log at 3 and planks at 1 for each of the eight listed wood types, adding
        // sixteen entries, all under "wood".
        for (String w : new String[]{"oak", "spruce", "birch", "jungle", "acacia",
                "dark_oak", "mangrove", "cherry"}) {
            p("minecraft:" + w + "_log", 3);
            p("minecraft:" + w + "_planks", 1);
        }
        // Nether stems and planks are listed here by hand with the same 3 and 1 prices, so they
        // fall under "wood" and not "nether".
        p("minecraft:crimson_stem", 3); p("minecraft:warped_stem", 3);
        p("minecraft:crimson_planks", 1); p("minecraft:warped_planks", 1);
        p("minecraft:bamboo", 1); p("minecraft:bamboo_block", 9); p("minecraft:bamboo_planks", 1);
        p("minecraft:oak_sapling", 2); p("minecraft:spruce_sapling", 2); p("minecraft:birch_sapling", 2);
        p("minecraft:jungle_sapling", 2); p("minecraft:acacia_sapling", 2);
        p("minecraft:dark_oak_sapling", 2); p("minecraft:cherry_sapling", 2);
        p("minecraft:mangrove_propagule", 2);
        p("minecraft:chest", 9); p("minecraft:barrel", 8); p("minecraft:crafting_table", 4);
        p("minecraft:ladder", 2); p("minecraft:scaffolding", 2);

        // ── crops & farm & animal products ───────────────────
        cat = "farm";
        // hay_block at 18 is nine wheat at 2, and further down dried_kelp_block at 9 is nine
        // dried_kelp at 1, the same nine-to-one storage ratio used for ores.
        p("minecraft:wheat", 2); p("minecraft:wheat_seeds", 1); p("minecraft:hay_block", 18);
        p("minecraft:carrot", 2); p("minecraft:potato", 2); p("minecraft:beetroot", 2);
        p("minecraft:beetroot_seeds", 1);
        p("minecraft:sugar_cane", 2); p("minecraft:sugar", 2); p("minecraft:paper", 2);
        p("minecraft:pumpkin", 4); p("minecraft:pumpkin_seeds", 1);
        p("minecraft:melon_slice", 1); p("minecraft:melon", 8); p("minecraft:melon_seeds", 1);
        p("minecraft:cactus", 2); p("minecraft:cocoa_beans", 3);
        p("minecraft:sweet_berries", 1); p("minecraft:glow_berries", 2);
        p("minecraft:kelp", 1); p("minecraft:dried_kelp", 1); p("minecraft:dried_kelp_block", 9);
        p("minecraft:apple", 3);
        p("minecraft:brown_mushroom", 2); p("minecraft:red_mushroom", 2);
        p("minecraft:vine", 1); p("minecraft:lily_pad", 2);
        p("minecraft:egg", 2); p("minecraft:honeycomb", 5); p("minecraft:honey_bottle", 6);
        p("minecraft:bone_meal", 1);

        // ── food & cooking ────────────────────────
        cat = "food";
        // cooked items are priced above their raw counterparts
        p("minecraft:bread", 6); p("minecraft:baked_potato", 3);
        // Each raw and cooked pair differs by one or two. For example, beef at 4 becomes
        // cooked_beef at 6, and cod at 3 becomes cooked_cod at 4.
        p("minecraft:beef", 4); p("minecraft:cooked_beef", 6);
        p("minecraft:porkchop", 4); p("minecraft:cooked_porkchop", 6);
        p("minecraft:chicken", 3); p("minecraft:cooked_chicken", 4);
        p("minecraft:mutton", 3); p("minecraft:cooked_mutton", 4);
        p("minecraft:rabbit", 3); p("minecraft:cooked_rabbit", 4);
        p("minecraft:cod", 3); p("minecraft:cooked_cod", 4);
        p("minecraft:salmon", 4); p("minecraft:cooked_salmon", 5);
        p("minecraft:cookie", 1); p("minecraft:pumpkin_pie", 10);
        p("minecraft:cake", 30); p("minecraft:mushroom_stew", 5);
        p("minecraft:golden_carrot", 30); p("minecraft:golden_apple", 300);

        // ── drops ────────────────────────────
        cat = "mob";
        // Prices here are set per item and not derived from drop rates, except slime_block at 72,
        // which is nine slime_ball at 8.
        p("minecraft:rotten_flesh", 1); p("minecraft:bone", 2); p("minecraft:arrow", 2);
        p("minecraft:string", 3); p("minecraft:white_wool", 3); p("minecraft:spider_eye", 3);
        p("minecraft:fermented_spider_eye", 7); p("minecraft:gunpowder", 6);
        p("minecraft:ender_pearl", 25); p("minecraft:slime_ball", 8); p("minecraft:slime_block", 72);
        p("minecraft:feather", 2); p("minecraft:leather", 6); p("minecraft:rabbit_hide", 2);
        p("minecraft:rabbit_foot", 15); p("minecraft:ink_sac", 3); p("minecraft:glow_ink_sac", 8);
        // This prismarine_shard call has no effect, because the block group registered that id
        // first. The item keeps price 5 and category "block".
        p("minecraft:phantom_membrane", 15); p("minecraft:prismarine_shard", 5);
        p("minecraft:nautilus_shell", 50); p("minecraft:scute", 30); p("minecraft:shulker_shell", 300);
        p("minecraft:totem_of_undying", 1000); p("minecraft:wither_skeleton_skull", 1500);
        p("minecraft:nether_star", 5000); p("minecraft:dragon_breath", 50);
        p("minecraft:experience_bottle", 20);

        // ── nether & end ──────────────────────────
        cat = "nether";
        // nether_bricks at 4 is four nether_brick at 1. The end items registered at the bottom of
        // this group also get "nether", because cat is not changed before them.
        p("minecraft:netherrack", 1); p("minecraft:nether_bricks", 4); p("minecraft:nether_brick", 1);
        p("minecraft:soul_sand", 2); p("minecraft:soul_soil", 1); p("minecraft:magma_block", 4);
        p("minecraft:basalt", 1); p("minecraft:blackstone", 1); p("minecraft:polished_blackstone", 1);
        p("minecraft:nether_wart", 3); p("minecraft:blaze_rod", 20); p("minecraft:blaze_powder", 10);
        p("minecraft:ghast_tear", 40); p("minecraft:magma_cream", 15); p("minecraft:shroomlight", 10);
        p("minecraft:crimson_fungus", 2); p("minecraft:warped_fungus", 2);
        p("minecraft:end_stone", 2); p("minecraft:end_stone_bricks", 2);
        p("minecraft:chorus_fruit", 3); p("minecraft:popped_chorus_fruit", 4);
        p("minecraft:purpur_block", 16); p("minecraft:ender_eye", 45); p("minecraft:end_rod", 6);

        // ── redstone & machines ───────────────────
        cat = "redstone";
        // Machine prices are fixed values, not computed from their ingredients. An item that
        // appears in no group has no PRICES entry, and category() resolves it to "misc".
        p("minecraft:redstone_torch", 5); p("minecraft:repeater", 18); p("minecraft:comparator", 26);
        p("minecraft:piston", 24); p("minecraft:sticky_piston", 32); p("minecraft:observer", 22);
        p("minecraft:hopper", 70); p("minecraft:dropper", 11); p("minecraft:rail", 5);
        p("minecraft:powered_rail", 33); p("minecraft:detector_rail", 14);
        p("minecraft:redstone_lamp", 34); p("minecraft:lever", 2); p("minecraft:stone_button", 1);
        p("minecraft:stone_pressure_plate", 2); p("minecraft:tripwire_hook", 7);
        p("minecraft:daylight_detector", 28); p("minecraft:target", 36);
        p("minecraft:tnt", 36); p("minecraft:note_block", 12);

        // ── decoration & light ───────────────────────────
        cat = "deco";
        // Only some dyes and flowers are listed, so other colours and flowers have no price and
        // resolve to "misc".
        p("minecraft:torch", 1); p("minecraft:lantern", 10); p("minecraft:soul_torch", 1);
        p("minecraft:candle", 8); p("minecraft:white_dye", 1); p("minecraft:black_dye", 3);
        p("minecraft:red_dye", 1); p("minecraft:yellow_dye", 1); p("minecraft:blue_dye", 2);
        p("minecraft:green_dye", 2); p("minecraft:dandelion", 1); p("minecraft:poppy", 1);
        p("minecraft:cornflower", 1); p("minecraft:sunflower", 2); p("minecraft:flower_pot", 9);
        p("minecraft:painting", 11); p("minecraft:item_frame", 14); p("minecraft:book", 12);
        p("minecraft:bookshelf", 40);

        // ── tools & misc ───────────────────────────
        cat = "misc";
        // Sets "misc" explicitly, the same value cat started with, so this last group matches the
        // category() fallback. water_bucket at 37 and lava_bucket at 40 sit just above bucket at
        // 36.
        p("minecraft:bucket", 36); p("minecraft:water_bucket", 37); p("minecraft:lava_bucket", 40);
        p("minecraft:glass_bottle", 2); p("minecraft:name_tag", 40); p("minecraft:saddle", 60);
        p("minecraft:lead", 10); p("minecraft:firework_rocket", 3); p("minecraft:compass", 55);
        p("minecraft:clock", 125); p("minecraft:ender_chest", 200);
    }

    /**
     * The class only holds static tables and their initializer, and this private constructor keeps
     * it from being instantiated.
     */
    private MarketDefaults() {}

    /** Version of the CORRECTIONS table. */
    public static final int CORRECTION_VERSION = 1;
    /** Price corrections keyed by item id. */
    public static final Map<String, Long> CORRECTIONS = Map.of(
            "minecraft:cooked_beef", 6L);
}
