// Stand-in for Forge IForgeRegistry: only what Utopia calls.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Forge's view of one game registry; lookups go straight to the game's Registry. */
public interface IForgeRegistry<T> {
    ResourceKey<Registry<T>> getRegistryKey();

    Registry<T> registry();

    default ResourceLocation getKey(T value) { return registry().m_7981_(value); }

    default T getValue(ResourceLocation key) { return registry().m_7745_(key); }

    default boolean containsKey(ResourceLocation key) { return registry().m_7804_(key); }
}
