// Stand-in for Create MovementBehaviour: only what Utopia calls.
package com.simibubi.create.api.behaviour.movement;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.minecraft.core.BlockPos;

/** What an actor on a moving contraption does each tick and at each new block it reaches. */
public interface MovementBehaviour {
    default void visitNewPosition(MovementContext context, BlockPos pos) {}

    default void tick(MovementContext context) {}
}
