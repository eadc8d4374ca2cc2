// Stand-in for Minecraft Registry: only what Utopia calls.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Values by ResourceLocation. Filled by the game's bootstrap and by the mod's DeferredRegisters (via register). */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** getKey: the value's location, or null (the default's location in a defaulted registry) */
    ResourceLocation m_7981_(T value);
    /** get: the value, or null (the default in a defaulted registry) */
    T m_7745_(ResourceLocation id);
    /** containsKey */
    boolean m_7804_(ResourceLocation id);
    /** keySet */
    Set<ResourceLocation> m_6566_();

    /** Adds value under id; an id can be taken once. */
    <V extends T> V add(ResourceLocation id, V value);

    static <V extends T, T> V register(Registry<T> registry, ResourceLocation id, V value) { return registry.add(id, value); }
}
