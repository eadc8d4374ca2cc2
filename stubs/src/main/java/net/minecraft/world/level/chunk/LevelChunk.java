// Stand-in for Minecraft LevelChunk: only what Utopia calls.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A 16x16 column of a level, read through the level. */
public class LevelChunk {
    private final Level level;
    private final int cx, cz;

    public LevelChunk(Level level, int cx, int cz) { this.level = level; this.cx = cx; this.cz = cz; }

    /** getHeight: y of the top non-air block at local x, z, or one below the world bottom when empty */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        int wx = cx * 16 + (x & 15), wz = cz * 16 + (z & 15), top = level.m_141937_() - 1;
        // Counts every block in level.blocks() whatever the type, where Minecraft's
        // MOTION_BLOCKING_NO_LEAVES map skips leaves and blocks that do not block motion.
        for (Map.Entry<BlockPos, BlockState> e : level.blocks().entrySet()) {
            BlockPos p = e.getKey();
            if (p.m_123341_() == wx && p.m_123343_() == wz && p.m_123342_() > top) top = p.m_123342_();
        }
        return top;
    }
}
