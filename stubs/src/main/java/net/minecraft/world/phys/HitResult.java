// Stand-in for Minecraft HitResult: only what Utopia calls.
package net.minecraft.world.phys;

/** What a look or a click hit. */
public abstract class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }

    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    /** getLocation */
    public Vec3 m_82450_() { return location; }
    /** getType */
    public abstract Type m_6662_();
}
