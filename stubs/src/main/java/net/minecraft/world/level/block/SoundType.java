// Stand-in for Minecraft SoundType: only what Utopia calls.
package net.minecraft.world.level.block;

/** The sounds of a block. */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    /** WOOD */
    public static final SoundType f_56736_ = new SoundType("wood");
    /** METAL */
    public static final SoundType f_56743_ = new SoundType("metal");

    private final String name;

    /**
     * Holds only a name, with none of the sounds, volume or pitch that Minecraft's SoundType
     * carries.
     */
    public SoundType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
