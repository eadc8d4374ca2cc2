// Stand-in for Minecraft BlockPos: only what Utopia calls.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** An immutable block position. */
public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    /** containing: the block holding the point */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    /** containing */
    public static BlockPos m_274446_(Vec3 v) { return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_); }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    /** offset */
    public BlockPos m_121955_(Vec3i v) { return offset(v.x, v.y, v.z); }
    /** relative: the neighbour on that side */
    public BlockPos m_121945_(Direction d) { return m_121955_(d.m_122436_()); }
    /** getCenter */
    public Vec3 m_252807_() { return Vec3.m_82512_(this); }
    /** toShortString */
    public String m_123344_() { return x + ", " + y + ", " + z; }
}
