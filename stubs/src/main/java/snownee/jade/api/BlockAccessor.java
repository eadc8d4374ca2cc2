// Stand-in for Jade BlockAccessor: only what Utopia calls.
package snownee.jade.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The block under the crosshair, read from the level when Jade looks at it. */
public final class BlockAccessor {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;
    private final BlockEntity blockEntity;

    public BlockAccessor(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
        this.state = level.m_8055_(pos);
        this.blockEntity = level.m_7702_(pos);
    }

    public Level getLevel() { return level; }

    public BlockPos getPosition() { return pos; }

    public BlockState getBlockState() { return state; }

    public Block getBlock() { return state.m_60734_(); }

    public BlockEntity getBlockEntity() { return blockEntity; }
}
