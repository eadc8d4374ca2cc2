// Stand-in for Minecraft ItemRenderer: only what Utopia calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/** Drawing an item in the world: logged (with its transformed origin) when the buffers keep a log. */
public class ItemRenderer {
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                          MultiBufferSource buffers, Level level, int seed) {
        // Draws nothing and only logs the item, and only into a BufferSource, unlike Minecraft,
        // which renders the item's model.
        if (stack.m_41619_() || !(buffers instanceof MultiBufferSource.BufferSource source)) return;
        Vector3f p = pose.m_85850_().m_252922_().transformPosition(new Vector3f());
        source.drawn().add(new GuiGraphics.Drawn("world-item", Math.round(p.x), Math.round(p.y), Math.round(p.x), Math.round(p.y),
                stack.m_41613_() + " " + stack.m_41786_().getString(), 0));
    }
}
