// Stand-in for Minecraft PistonStructureResolver: only what Utopia calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/**
 * Works out what a piston moves: the line of blocks in front of it (at most 12), which are pushed,
 * and those that break instead. Blocks that refuse pushing, unbreakable blocks and blocks with a
 * block entity stop the piston.
 */
public class PistonStructureResolver {
    private static final int MAX = 12;
    private final Level level;
    private final BlockPos start;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>(), toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? pistonDirection : pistonDirection.m_122424_();
        this.start = extending ? pistonPos.m_121945_(pistonDirection) : pistonPos.m_121945_(pistonDirection).m_121945_(pistonDirection);
    }

    /** resolve: false when the piston cannot move */
    public boolean m_60422_() {
        toPush.clear();
        toDestroy.clear();
        // Follows one straight line only, while Minecraft's resolver also drags blocks stuck to
        // slime or honey blocks.
        for (BlockPos p = start; ; p = p.m_121945_(pushDirection)) {
            if (!level.m_46749_(p)) return false;
            BlockState s = level.m_8055_(p);
            if (s.isAir()) return true;
            if (s.m_60734_().pushReaction() == PushReaction.DESTROY) { toDestroy.add(p); return true; }
            if (s.m_60734_().pushReaction() == PushReaction.BLOCK || s.m_60734_().destroyTime() < 0 || s.m_60734_() instanceof EntityBlock) return false;
            if (toPush.size() == MAX) return false;
            toPush.add(p);
        }
    }

    /** getToPush */
    public List<BlockPos> m_60436_() { return toPush; }
    /** getToDestroy */
    public List<BlockPos> m_60437_() { return toDestroy; }
    /** getPushDirection */
    public Direction m_155942_() { return pushDirection; }
}
