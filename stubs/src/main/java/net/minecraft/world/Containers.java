// Stand-in for Minecraft Containers: only what Utopia calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Spills items into the world as item entities. */
public final class Containers {
    private Containers() {}

    /** dropContents: every stack of the container drops at the block; the slots end up empty */
    public static void m_19002_(Level level, BlockPos pos, Container c) {
        for (int i = 0; i < c.m_6643_(); i++) m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, c.m_8020_(i));
    }

    /** dropItemStack: the stack becomes an item entity at x, y, z and is left empty */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.m_41619_()) return;
        // One still entity at this exact point; Minecraft scatters random-sized pieces.
        level.m_7967_(new ItemEntity(level, x, y, z, stack.m_41777_()));
        stack.setCount(0);
    }
}
