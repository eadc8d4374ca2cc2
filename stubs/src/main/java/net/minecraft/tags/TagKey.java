// Stand-in for Minecraft TagKey: only what Utopia calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/** A named tag (a set of registry entries, e.g. damage types). */
public record TagKey<T>(ResourceLocation location) {}
