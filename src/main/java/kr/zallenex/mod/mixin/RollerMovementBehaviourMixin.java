/*
 * Keeps Create's roller from filling or paving a block when the land rules refuse it for the
 * source that the contraption mixin entered in MachineBreaker. The fill is replaced by the
 * roller's PASS result.
 */
package kr.zallenex.mod.mixin;

import com.simibubi.create.content.contraptions.actors.roller.RollerMovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import kr.zallenex.mod.land.LandProtection;
import kr.zallenex.mod.land.MachineBreaker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RollerMovementBehaviour.class)
public abstract class RollerMovementBehaviourMixin {
    @Inject(method = "tryFill", at = @At("HEAD"), cancellable = true)
    private void utopia$landGuard(MovementContext context, BlockPos pos, BlockState state, CallbackInfoReturnable cir) {
        // Setting a return value at HEAD cancels tryFill, so nothing is placed at a refused
        // position.
        if (!LandProtection.machineMayBreak(context.world, MachineBreaker.current(), pos)) cir.setReturnValue(utopia$pass());
    }

    private static Object utopia$pass() {
        try {
            // The result enum is looked up by name through reflection on every call, and raw types
            // let its PASS constant go through the raw callback. If the class is absent, this
            // fails with IllegalStateException instead of passing silently.
            return Enum.valueOf((Class<Enum>)Class.forName("com.simibubi.create.content.contraptions.actors.roller.RollerMovementBehaviour$PaveResult"), "PASS");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
