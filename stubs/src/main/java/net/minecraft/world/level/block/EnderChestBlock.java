// Stand-in for Minecraft EnderChestBlock: only what Utopia calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A plain Block with no block entity or shared inventory, unlike Minecraft's ender chest.
 */
public class EnderChestBlock extends Block {
    public EnderChestBlock(BlockBehaviour.Properties p) { super(p); }
}
