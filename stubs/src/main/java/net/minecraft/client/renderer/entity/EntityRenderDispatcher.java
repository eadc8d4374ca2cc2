// Stand-in for Minecraft EntityRenderDispatcher: only what Utopia calls.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

/** The camera's facing, used to turn labels toward it; the stand-in camera looks straight ahead. */
public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();

    /**
     * Always identity here; Minecraft tracks the camera.
     */
    public Quaternionf m_253208_() { return cameraOrientation; }
}
