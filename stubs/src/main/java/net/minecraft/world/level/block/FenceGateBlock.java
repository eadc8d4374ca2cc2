// Stand-in for Minecraft FenceGateBlock: only what Utopia calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Cannot be opened or closed here, unlike Minecraft's fence gate.
 */
public class FenceGateBlock extends Block {
    public FenceGateBlock(BlockBehaviour.Properties p) { super(p); }
}
