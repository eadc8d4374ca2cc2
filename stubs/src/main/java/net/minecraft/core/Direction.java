// Stand-in for Minecraft Direction: only what Utopia calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final Vec3i normal;

    Direction(int x, int y, int z) { normal = new Vec3i(x, y, z); }

    /** getNormal */
    public Vec3i m_122436_() { return normal; }
    /** getOpposite */
    public Direction m_122424_() { return values()[ordinal() ^ 1]; }
    @Override public String toString() { return name().toLowerCase(java.util.Locale.ROOT); }
    /** The horizontal direction a yaw in degrees faces (0 = south, 90 = west). */
    public static Direction fromYaw(double yaw) {
        return new Direction[]{SOUTH, WEST, NORTH, EAST}[Math.floorMod((int) Math.floor(yaw / 90.0 + 0.5), 4)];
    }
}
