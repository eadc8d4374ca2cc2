/*
 * After a successful assemble, checks every block the contraption collected against the land rules
 * for this machine, across nine contraption kinds. If any block is refused, an AssemblyException
 * with a translatable message is thrown, so a finished assembly ends as a failure instead.
 */
package kr.zallenex.mod.mixin;

import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.bearing.BearingContraption;
import com.simibubi.create.content.contraptions.bearing.ClockworkContraption;
import com.simibubi.create.content.contraptions.bearing.StabilizedContraption;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;
import com.simibubi.create.content.contraptions.gantry.GantryContraption;
import com.simibubi.create.content.contraptions.mounted.MountedContraption;
import com.simibubi.create.content.contraptions.piston.PistonContraption;
import com.simibubi.create.content.contraptions.pulley.PulleyContraption;
import com.simibubi.create.content.trains.entity.CarriageContraption;

import kr.zallenex.mod.land.LandProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({BearingContraption.class, ClockworkContraption.class, StabilizedContraption.class, ElevatorContraption.class, GantryContraption.class, MountedContraption.class, PistonContraption.class, PulleyContraption.class, CarriageContraption.class})
public abstract class ContraptionAssemblyMixin {
    // Injecting at RETURN means the full block set is already known. Declaring AssemblyException
    // lets the throw reach the caller of assemble like any other assembly error.
    @Inject(method = "assemble(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)Z", at = @At("RETURN"))
    private void utopia$landGuard(Level level, BlockPos machine, CallbackInfoReturnable<Boolean> cir) throws AssemblyException {
        // A false result means nothing was assembled, so there is nothing to check.
        if (!cir.getReturnValueZ()) return;
        Contraption self = (Contraption)(Object)this;
        // Block keys are relative to the anchor, so adding the anchor gives the world position.
        // For example, anchor (100,70,5) plus local (1,0,-2) gives (101,70,3). The first refused
        // block ends the loop with the exception.
        for (BlockPos local : self.getBlocks().keySet())
            if (!LandProtection.machineMayBreak(level, machine, self.anchor.m_121955_(local)))
                throw new AssemblyException(Component.m_237115_("utopia.land.assembly_denied"));
    }
}
