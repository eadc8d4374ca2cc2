// Stand-in for Minecraft TrapDoorBlock: only what Utopia calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Cannot be opened or closed here, unlike Minecraft's trapdoor.
 */
public class TrapDoorBlock extends Block {
    public TrapDoorBlock(BlockBehaviour.Properties p) { super(p); }
}
