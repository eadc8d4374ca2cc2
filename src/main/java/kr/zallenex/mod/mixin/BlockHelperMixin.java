/*
 * Cancels Create's block-destroying helper before it starts when no player is involved and the
 * land rules refuse the break. The source is whatever the contraption mixin entered in
 * MachineBreaker for the current actor call.
 */
package kr.zallenex.mod.mixin;

import com.simibubi.create.foundation.utility.BlockHelper;

import java.util.function.Consumer;

import kr.zallenex.mod.land.LandProtection;
import kr.zallenex.mod.land.MachineBreaker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockHelper.class)
public abstract class BlockHelperMixin {
    @Inject(method = "destroyBlockAs", at = @At("HEAD"), cancellable = true)
    private static void utopia$landGuard(Level level, BlockPos pos, Player player, ItemStack usedTool,
            float effectChance, Consumer<ItemStack> droppedItemCallback, CallbackInfo ci) {
        // Breaks done as a player are not checked here; only player-less, machine-driven breaks
        // reach the land check.
        if (player != null) return;
        // Cancelling at HEAD skips the whole break, including its drops and callback.
        if (!LandProtection.machineMayBreak(level, MachineBreaker.current(), pos)) ci.cancel();
    }
}
