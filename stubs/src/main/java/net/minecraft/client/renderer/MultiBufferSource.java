// Stand-in for Minecraft MultiBufferSource: only what Utopia calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

/** Where draw calls go: vertex data is dropped, but GUI and world text/items are logged in the BufferSource. */
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final List<GuiGraphics.Drawn> drawn = new ArrayList<>();
        private final Map<Object, int[]> placed = new IdentityHashMap<>();

        public List<GuiGraphics.Drawn> drawn() { return drawn; }

        /** Where each widget was drawn on the window (x1, y1, x2, y2). */
        public Map<Object, int[]> placed() { return placed; }

        @Override public VertexConsumer m_6299_(RenderType type) { return VertexConsumer.NONE; }
        /**
         * Flushes nothing here; Minecraft's endBatch draws the buffered vertices of that type.
         */
        public void m_109912_(RenderType type) {}
    }
}
