// Stand-in for JourneyMap MapImage: only what Utopia calls.
package journeymap.api.v2.client.model;

import net.minecraft.resources.ResourceLocation;

/** A region of a texture drawn at a display size, around an anchor. */
public class MapImage {
    private final ResourceLocation texture;
    private final int textureX, textureY, width, height, color;
    private final float opacity;
    private double displayWidth, displayHeight, anchorX, anchorY;

    public MapImage(ResourceLocation texture, int textureX, int textureY, int width, int height, int color, float opacity) {
        this.texture = texture;
        this.textureX = textureX;
        this.textureY = textureY;
        this.width = width;
        this.height = height;
        this.color = color;
        this.opacity = opacity;
        this.displayWidth = width;
        this.displayHeight = height;
    }

    public MapImage setDisplayWidth(double w) { displayWidth = w; return this; }

    public MapImage setDisplayHeight(double h) { displayHeight = h; return this; }

    /** Anchors the image at its centre. */
    public MapImage centerAnchors() {
        anchorX = displayWidth / 2;
        anchorY = displayHeight / 2;
        return this;
    }

    public ResourceLocation getTexture() { return texture; }
}
