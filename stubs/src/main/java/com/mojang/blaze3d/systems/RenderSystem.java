// Stand-in for Mojang RenderSystem: only what Utopia calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

/** Nothing is drawn on a GPU, so the render state calls do nothing. */
public final class RenderSystem {
    private RenderSystem() {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void setShader(Supplier<?> shader) {}
}
