// Stand-in for Minecraft Camera: only what Utopia calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Where the world is seen from. */
public class Camera {
    private final Vec3 position;

    /**
     * Fixed here, whereas the game's camera moves each frame.
     */
    public Camera(Vec3 position) { this.position = position; }

    public Vec3 m_90583_() { return position; }
}
