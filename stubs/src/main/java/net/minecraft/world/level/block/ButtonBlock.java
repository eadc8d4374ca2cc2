// Stand-in for Minecraft ButtonBlock: only what Utopia calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Only a constructor, with no pressing or redstone output, unlike Minecraft's ButtonBlock.
 */
public class ButtonBlock extends Block {
    public ButtonBlock(BlockBehaviour.Properties p) { super(p); }
}
