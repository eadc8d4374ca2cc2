/*
 * Wraps each actor call made during a moving contraption's actor tick so land protection knows
 * where the acting block is. Block-breaking and harvester actors lose their visit outright when
 * the land rules refuse the target position. Every visit and tick that does run happens between
 * MachineBreaker.enter and exit with the actor's world position, so guards deeper in the call
 * stack, such as the BlockHelper and roller guards, can read that position from
 * MachineBreaker.current().
 */
package kr.zallenex.mod.mixin;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.harvester.HarvesterMovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour;

import kr.zallenex.mod.land.LandProtection;
import kr.zallenex.mod.land.MachineBreaker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(AbstractContraptionEntity.class)
public abstract class AbstractContraptionEntityMixin {
    /**
     * Replaces the visitNewPosition call inside tickActors; returning without calling it drops
     * this visit, so the actor never acts on that block this time.
     */
    @Redirect(method = "tickActors()V",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/api/behaviour/movement/MovementBehaviour;visitNewPosition(Lcom/simibubi/create/content/contraptions/behaviour/MovementContext;Lnet/minecraft/core/BlockPos;)V"))
    private void utopia$visit(MovementBehaviour behaviour, MovementContext context, BlockPos pos) {
        BlockPos source = utopia$source(context);
        // Only breaking and harvesting behaviours are vetoed here. Other behaviours still visit
        // and depend on the deeper guards, which read the source entered below.
        if ((behaviour instanceof BlockBreakingMovementBehaviour || behaviour instanceof HarvesterMovementBehaviour)
                && !LandProtection.machineMayBreak(context.world, source, pos)) return;
        BlockPos previous = MachineBreaker.enter(source);
        // The finally block restores the previously entered source even when the behaviour throws,
        // so a later or enclosing call never keeps a stale position.
        try { behaviour.visitNewPosition(context, pos); } finally { MachineBreaker.exit(previous); }
    }

    @Redirect(method = "tickActors()V",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/api/behaviour/movement/MovementBehaviour;tick(Lcom/simibubi/create/content/contraptions/behaviour/MovementContext;)V"))
    private void utopia$tick(MovementBehaviour behaviour, MovementContext context) {
        // Ticks are never skipped, only tagged with the actor's source position.
        BlockPos previous = MachineBreaker.enter(utopia$source(context));
        try { behaviour.tick(context); } finally { MachineBreaker.exit(previous); }
    }

    private BlockPos utopia$source(MovementContext context) {
        AbstractContraptionEntity self = (AbstractContraptionEntity)(Object)this;
        // Takes the actor's local block at its center, maps it to world space at partial tick 1
        // and converts it to a block position. For example, local (0,0,0) gives (0.5,0.5,0.5);
        // with a translation of (10,64,-3) and no rotation this becomes (10.5,64.5,-2.5) and then
        // block (10,64,-3).
        return BlockPos.m_274446_(self.toGlobalVector(Vec3.m_82512_(context.localPos), 1f));
    }
}
