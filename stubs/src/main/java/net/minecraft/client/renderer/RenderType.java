// Stand-in for Minecraft RenderType: only what Utopia calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A named way of drawing (texture, blending); only its name is kept. */
public class RenderType {
    private static final RenderType LINES = new RenderType("lines");
    private final String name;

    private RenderType(String name) { this.name = name; }

    /** Textured entity quads without back-face culling. */
    public static RenderType m_110458_(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull:" + texture); }

    public static RenderType m_110504_() { return LINES; }

    @Override public String toString() { return name; }
}
