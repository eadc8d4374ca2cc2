// Stand-in for Create RollerMovementBehaviour: only what Utopia calls.
package com.simibubi.create.content.contraptions.actors.roller;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Rollers pave the ground below them. */
public class RollerMovementBehaviour extends BlockBreakingMovementBehaviour {
    public enum PaveResult { FAIL, PASS, SUCCESS }

    /** Paves one position; with nothing to pave with, it passes on. */
    protected PaveResult tryFill(MovementContext context, BlockPos pos, BlockState state) {
        // Never places a block, unlike Create: FAIL for a null state, else PASS.
        return state == null ? PaveResult.FAIL : PaveResult.PASS;
    }
}
