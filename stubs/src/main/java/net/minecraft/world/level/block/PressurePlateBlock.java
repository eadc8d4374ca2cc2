// Stand-in for Minecraft PressurePlateBlock: only what Utopia calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Senses no entities and gives no redstone signal, unlike Minecraft's pressure plate.
 */
public class PressurePlateBlock extends Block {
    public PressurePlateBlock(BlockBehaviour.Properties p) { super(p); }
}
