// Stand-in for Minecraft Camera: only what Utopia calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Where the world is seen from. */
public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);

    public Vec3 m_90583_() { return position; }

    public void setPosition(Vec3 position) { this.position = position; }
}
