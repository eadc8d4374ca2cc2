// Stand-in for Minecraft LevelAccessor: only what Utopia calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** What Forge's block events hand out as "the level". */
public interface LevelAccessor {
    /** getBlockState */
    BlockState m_8055_(BlockPos pos);
    /** getBlockEntity */
    BlockEntity m_7702_(BlockPos pos);
    /** isClientSide */
    boolean m_5776_();
}
