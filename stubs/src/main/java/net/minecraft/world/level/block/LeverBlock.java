// Stand-in for Minecraft LeverBlock: only what Utopia calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Cannot be flipped and gives no redstone signal, unlike Minecraft's lever.
 */
public class LeverBlock extends Block {
    public LeverBlock(BlockBehaviour.Properties p) { super(p); }
}
