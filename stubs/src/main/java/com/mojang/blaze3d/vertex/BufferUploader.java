// Stand-in for Mojang BufferUploader: only what Utopia calls.
package com.mojang.blaze3d.vertex;

/** Drawing a finished buffer is a no-op: there is no GPU. */
public final class BufferUploader {
    private BufferUploader() {}
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {}
}
