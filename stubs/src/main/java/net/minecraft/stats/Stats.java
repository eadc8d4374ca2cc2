// Stand-in for Minecraft Stats: only what Utopia calls.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    private Stats() {}

    /** CUSTOM */
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>("minecraft:custom");
    /** PLAY_TIME: ticks played */
    public static final ResourceLocation f_144255_ = new ResourceLocation("play_time");
}
