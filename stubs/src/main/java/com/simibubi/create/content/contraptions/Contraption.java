// Stand-in for Create Contraption: only what Utopia calls.
package com.simibubi.create.content.contraptions;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A set of blocks, by position relative to the anchor, that moves together. */
public abstract class Contraption {
    public BlockPos anchor;
    protected final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

    public Map<BlockPos, BlockState> getBlocks() { return blocks; }

    /** Anchors at the machine; true when there is anything to move. */
    public boolean assemble(Level world, BlockPos pos) throws AssemblyException {
        anchor = pos;
        // Searches the world for no blocks, unlike Create, so this is true only if blocks was
        // filled beforehand.
        return !blocks.isEmpty();
    }
}
