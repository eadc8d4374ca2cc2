// Stand-in for Mojang BufferBuilder: only what Utopia calls.
package com.mojang.blaze3d.vertex;

/** Counts the vertices between begin and end; nothing is uploaded anywhere. */
public class BufferBuilder implements VertexConsumer {
    public record RenderedBuffer(VertexFormat.Mode mode, int vertices) {}

    private VertexFormat.Mode mode;
    private int vertices;

    /**
     * Resets without a check; Minecraft throws when begin repeats before end.
     */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { this.mode = mode; vertices = 0; }

    @Override public void m_5752_() { vertices++; }

    public RenderedBuffer m_231175_() { RenderedBuffer b = new RenderedBuffer(mode, vertices); vertices = 0; return b; }
}
