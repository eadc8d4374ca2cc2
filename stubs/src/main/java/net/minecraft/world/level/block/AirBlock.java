// Stand-in for Minecraft AirBlock: only what Utopia calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Empty space. */
public class AirBlock extends Block {
    public AirBlock(BlockBehaviour.Properties p) { super(p); }
}
