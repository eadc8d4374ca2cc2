// Stand-in for Minecraft ModelPart: only what Utopia calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/** A model part: offset, rotation, scale, its boxes and named children. Rendering emits its box corners as vertices. */
public final class ModelPart {
    public float f_104200_, f_104201_, f_104202_;
    public float f_104203_, f_104204_, f_104205_;
    public float f_233553_ = 1.0F, f_233554_ = 1.0F, f_233555_ = 1.0F;
    private final List<float[]> boxes;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) { this(List.of(), children); }

    public ModelPart(List<float[]> boxes, Map<String, ModelPart> children) {
        this.boxes = boxes;
        this.children = children;
    }

    public ModelPart m_171324_(String name) {
        ModelPart p = children.get(name);
        if (p == null) throw new NoSuchElementException("Can't find part " + name);
        return p;
    }

    public void m_104306_(PoseStack poses, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        // Emits each box's 8 corners with the current matrix and ignores this part's offset,
        // rotation and scale, which Minecraft applies before it draws the faces.
        for (float[] box : boxes) for (int corner = 0; corner < 8; corner++) {
            consumer.m_252986_(poses.m_85850_().m_252922_(), box[0] + ((corner & 1) == 0 ? 0 : box[3]),
                    box[1] + ((corner & 2) == 0 ? 0 : box[4]), box[2] + ((corner & 4) == 0 ? 0 : box[5]))
                    .m_85950_(r, g, b, a).m_86008_(overlay).m_85969_(light).m_5752_();
        }
        for (ModelPart child : children.values()) child.m_104306_(poses, consumer, light, overlay, r, g, b, a);
    }
}
