// Stand-in for Minecraft HolderLookup: only what Utopia calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Read access to one registry's values (what parsers such as BlockStateParser look names up in). */
public interface HolderLookup<T> {
    /**
     * Returns values, not Holder references, unlike Minecraft.
     */
    Optional<T> lookup(ResourceLocation id);

    static <T> HolderLookup<T> of(Registry<T> registry) {
        return id -> registry.m_7804_(id) ? Optional.of(registry.m_7745_(id)) : Optional.empty();
    }
}
