// Stand-in for Minecraft OverlayTexture: only what Utopia calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Packed overlay coordinates meaning "no hurt or white flash". */
    public static final int f_118083_ = 10 << 16;
}
