// Stand-in for Minecraft CubeListBuilder: only what Utopia calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

/** Boxes of a part, each as origin x, y, z and size w, h, d. */
public class CubeListBuilder {
    final List<float[]> boxes = new ArrayList<>();

    public static CubeListBuilder m_171558_() { return new CubeListBuilder(); }

    public CubeListBuilder m_171481_(float x, float y, float z, float w, float h, float d) {
        // Keeps no texture offset, unlike Minecraft, whose boxes take one from texOffs.
        boxes.add(new float[]{x, y, z, w, h, d});
        return this;
    }
}
