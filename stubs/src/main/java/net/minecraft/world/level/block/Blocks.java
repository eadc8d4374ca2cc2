// Stand-in for Minecraft Blocks: only what Utopia calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.PushReaction;

/** The vanilla blocks the stand-in knows. */
public final class Blocks {
    private Blocks() {}

    /** AIR */
    public static final Block f_50016_ = BuiltInRegistries.BLOCK.m_7745_(new ResourceLocation("air"));

    /** Registers the vanilla blocks; run by BuiltInRegistries. */
    public static final class Vanilla {
        private Vanilla() {}

        public static void register(Registry<Block> r) {
            r.add(id("air"), new AirBlock(Properties.m_284310_()));
            // All five get stone's 1.5 hardness and 6 resistance; in Minecraft cobblestone has 2
            // hardness, gold_block 3, and iron_block and diamond_block 5.
            for (String s : new String[]{"stone", "cobblestone", "iron_block", "gold_block", "diamond_block"}) r.add(id(s), new Block(Properties.m_284310_().m_60913_(1.5F, 6F)));
            for (String s : new String[]{"dirt", "grass_block"}) r.add(id(s), new Block(Properties.m_284310_().m_60913_(0.5F, 0.5F)));
            for (String s : new String[]{"oak_log", "oak_planks"}) r.add(id(s), new Block(Properties.m_284310_().m_60913_(2F, 3F)));
            r.add(id("bedrock"), new Block(Properties.m_284310_().m_60913_(-1F, 3600000F).m_278166_(PushReaction.BLOCK)));
            // command_block and bell are plain Blocks here with no block entity, whereas in
            // Minecraft both are entity blocks.
            r.add(id("command_block"), new Block(Properties.m_284310_().m_60913_(-1F, 3600000F).m_278166_(PushReaction.BLOCK)));
            r.add(id("bell"), new Block(Properties.m_284310_().m_60913_(5F, 5F).m_278166_(PushReaction.DESTROY)));
            r.add(id("cake"), new Block(Properties.m_284310_().m_60913_(0.5F, 0.5F).m_278166_(PushReaction.DESTROY)));
            r.add(id("chest"), new ChestBlock(Properties.m_284310_().m_60913_(2.5F, 2.5F)));
            r.add(id("ender_chest"), new EnderChestBlock(Properties.m_284310_().m_60913_(22.5F, 600F)));
            r.add(id("oak_door"), new DoorBlock(Properties.m_284310_().m_60913_(3F, 3F).m_278166_(PushReaction.DESTROY)));
            r.add(id("oak_trapdoor"), new TrapDoorBlock(Properties.m_284310_().m_60913_(3F, 3F)));
            r.add(id("oak_fence_gate"), new FenceGateBlock(Properties.m_284310_().m_60913_(2F, 3F)));
            r.add(id("oak_button"), new ButtonBlock(Properties.m_284310_().m_60913_(0.5F, 0.5F).m_278166_(PushReaction.DESTROY)));
            r.add(id("lever"), new LeverBlock(Properties.m_284310_().m_60913_(0.5F, 0.5F).m_278166_(PushReaction.DESTROY)));
            r.add(id("stone_pressure_plate"), new PressurePlateBlock(Properties.m_284310_().m_60913_(0.5F, 0.5F).m_278166_(PushReaction.DESTROY)));
        }

        private static ResourceLocation id(String path) { return new ResourceLocation(path); }
    }
}
