// Stand-in for Create MovementContext: only what Utopia calls.
package com.simibubi.create.content.contraptions.behaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** One actor's context: its world and its position inside the contraption. */
public class MovementContext {
    public Level world;
    public BlockPos localPos;

    /**
     * Takes the position directly, unlike Create's constructor, which is built from block info.
     */
    public MovementContext(Level world, BlockPos localPos) {
        this.world = world;
        this.localPos = localPos;
    }
}
