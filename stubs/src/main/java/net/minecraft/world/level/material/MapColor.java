// Stand-in for Minecraft MapColor: only what Utopia calls.
package net.minecraft.world.level.material;

/** The colour a block shows on maps. */
public class MapColor {
    public static final MapColor NONE = new MapColor(0);
    /** WOOD */
    public static final MapColor f_283825_ = new MapColor(0x8F7748);

    public final int col;

    public MapColor(int col) { this.col = col; }
}
