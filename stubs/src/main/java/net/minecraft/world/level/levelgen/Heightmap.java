// Stand-in for Minecraft Heightmap: only what Utopia calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /**
     * Only one of Minecraft's heightmap types is present.
     */
    public enum Types { MOTION_BLOCKING_NO_LEAVES }
}
