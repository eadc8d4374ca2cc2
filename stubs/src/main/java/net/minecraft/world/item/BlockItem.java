// Stand-in for Minecraft BlockItem: only what Utopia calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The item form of a block; placing it puts the block in the world. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        block.setItem(this);
    }

    public Block getBlock() { return block; }
    @Override public String getDescriptionId() { return block.getDescriptionId(); }

    /**
     * Places the block at the context's position: the state the block picks for placement, then
     * setPlacedBy; one item is used unless the player is creative. The caller posts Forge's place
     * event first (see placementState).
     */
    public InteractionResult place(BlockPlaceContext ctx) {
        BlockState state = placementState(ctx);
        if (state == null || !ctx.getLevel().placeBlock(ctx.getClickedPos(), state, ctx.getPlayer(), ctx.getItemInHand())) return InteractionResult.FAIL;
        ctx.getItemInHand().m_41774_(1);
        return InteractionResult.m_19078_(ctx.getLevel().m_5776_());
    }

    /** The state that would be placed, or null when the block refuses. */
    public BlockState placementState(BlockPlaceContext ctx) { return block.m_5573_(ctx); }
}
