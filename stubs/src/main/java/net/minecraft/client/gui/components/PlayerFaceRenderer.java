// Stand-in for Minecraft PlayerFaceRenderer: only what Utopia calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {}

    /** The face region (8x8 at 8,8) of the 64x64 skin, drawn size x size. */
    public static void m_280354_(GuiGraphics g, ResourceLocation skin, int x, int y, int size) {
        // Only the face layer is drawn, unlike Minecraft, which also draws the hat layer over it.
        g.m_280411_(skin, x, y, size, size, 8, 8, 8, 8, 64, 64);
    }
}
