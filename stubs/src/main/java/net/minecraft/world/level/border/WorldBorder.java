// Stand-in for Minecraft WorldBorder: only what Utopia calls.
package net.minecraft.world.level.border;

/** A square border around a centre, at vanilla's default size (nearly the whole world). */
public class WorldBorder {
    /**
     * Fixed: it never moves or resizes, unlike Minecraft's border, which commands can change.
     */
    private final double centerX = 0, centerZ = 0, size = 59_999_968;

    /** getMinX */
    public double m_61955_() { return centerX - size / 2; }
    /** getMinZ */
    public double m_61956_() { return centerZ - size / 2; }
    /** getMaxX */
    public double m_61957_() { return centerX + size / 2; }
    /** getMaxZ */
    public double m_61958_() { return centerZ + size / 2; }
}
