// Stand-in for Create BlockHelper: only what Utopia calls.
package com.simibubi.create.foundation.utility;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** Block breaking on behalf of machines (player may be null). */
public final class BlockHelper {
    private BlockHelper() {}

    /** Replaces the block with air; the stand-in world has no drops to hand to the callback. */
    public static void destroyBlockAs(Level level, BlockPos pos, Player player, ItemStack usedTool,
            float effectChance, Consumer<ItemStack> droppedItemCallback) {
        // Ignores the player, tool and effect chance, which Create's version uses for drops and
        // effects.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
}
