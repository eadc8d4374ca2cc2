// Stand-in for Create AbstractContraptionEntity: only what Utopia calls.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** A moving contraption: its actors and its offset in the world. */
public abstract class AbstractContraptionEntity {
    protected final Map<MovementContext, MovementBehaviour> actors = new LinkedHashMap<>();
    protected Vec3 position = Vec3.f_82478_;

    /** A point inside the contraption in world coordinates (the stand-in only translates). */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        return localVec.m_82549_(position);
    }

    /** Each actor ticks, then visits the world block it is over now. */
    protected void tickActors() {
        actors.forEach((context, behaviour) -> {
            behaviour.tick(context);
            // Visits a position on every tick, even the block it visited last tick, whereas Create
            // calls visitNewPosition only when the actor moves into a new block.
            behaviour.visitNewPosition(context, BlockPos.m_274446_(toGlobalVector(Vec3.m_82512_(context.localPos), 1f)));
        });
    }
}
