// Stand-in for Minecraft RegistryAccess: only what Utopia calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** The registries a server knows; here the built-in ones. */
public final class RegistryAccess {
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    private RegistryAccess() {}

    /**
     * Null when unknown; Minecraft returns an Optional.
     */
    public <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) { return BuiltInRegistries.registry(key); }
}
