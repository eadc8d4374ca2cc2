// Stand-in for Minecraft Items: only what Utopia calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** The vanilla items the code names (icons and the welcome book) and a few common ones. */
public final class Items {
    private Items() {}

    /** air */
    public static final Item f_41852_ = get("air");
    /** written_book */
    public static final Item f_42615_ = get("written_book");
    /** writable_book */
    public static final Item f_42614_ = get("writable_book");
    /** book */
    public static final Item f_42517_ = get("book");
    /** paper */
    public static final Item f_42516_ = get("paper");
    /** gold_ingot */
    public static final Item f_42417_ = get("gold_ingot");
    /** gold_nugget */
    public static final Item f_42587_ = get("gold_nugget");
    /** emerald */
    public static final Item f_42616_ = get("emerald");
    /** spider_eye */
    public static final Item f_42591_ = get("spider_eye");
    /** bread */
    public static final Item f_42799_ = get("bread");
    /** bundle */
    public static final Item f_151058_ = get("bundle");
    /** map */
    public static final Item f_42573_ = get("map");
    /** compass */
    public static final Item f_42584_ = get("compass");
    /** name_tag */
    public static final Item f_42656_ = get("name_tag");
    /** lead */
    public static final Item f_42740_ = get("lead");
    /** feather */
    public static final Item f_42676_ = get("feather");
    /** gold_block */
    public static final Item f_41912_ = get("gold_block");
    /** chest */
    public static final Item f_42009_ = get("chest");
    /** bell */
    public static final Item f_42777_ = get("bell");
    /** cake */
    public static final Item f_42502_ = get("cake");
    /** command_block */
    public static final Item f_42116_ = get("command_block");

    private static Item get(String id) { return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id)); }

    /** Registers the vanilla items: every vanilla block's item, then the plain items. Run by BuiltInRegistries. */
    public static final class Vanilla {
        private Vanilla() {}

        public static void register(Registry<Item> items, Registry<Block> blocks) {
            items.add(new ResourceLocation("air"), new AirItem());
            for (ResourceLocation id : blocks.m_6566_()) {
                if (!id.getPath().equals("air")) items.add(id, new BlockItem(blocks.m_7745_(id), new Item.Properties()));
            }
            String[] plain = {"diamond", "iron_ingot", "gold_ingot", "gold_nugget", "emerald", "coal", "stick", "wheat", "bread",
                    "paper", "book", "map", "compass", "name_tag", "feather", "lead", "spider_eye"};
            // Each of these is a plain Item with default properties, so none has its vanilla
            // behaviour: bread and spider_eye cannot be eaten, and map, compass, lead and name_tag
            // do nothing special, unlike Minecraft.
            for (String id : plain) items.add(new ResourceLocation(id), new Item(new Item.Properties()));
            items.add(new ResourceLocation("writable_book"), new Item(new Item.Properties().m_41487_(1)));
            items.add(new ResourceLocation("written_book"), new Item(new Item.Properties().m_41487_(16)));
            items.add(new ResourceLocation("bundle"), new Item(new Item.Properties().m_41487_(1)));
        }
    }
}
