// Stand-in for Minecraft DoorBlock: only what Utopia calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Cannot be opened here and has no two halves, unlike Minecraft's door.
 */
public class DoorBlock extends Block {
    public DoorBlock(BlockBehaviour.Properties p) { super(p); }
}
