// Stand-in for Forge RegisterEvent: only what Utopia calls.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Posted on a mod bus once per registry; listeners add their entries to that registry. */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> key;

    public RegisterEvent(ResourceKey<? extends Registry<?>> key) { this.key = key; }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return key; }

    /** Adds the value under name when this event is for that registry; returns it (null otherwise). */
    @SuppressWarnings("unchecked")
    public <T> T register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name, java.util.function.Supplier<T> value) {
        // Returns the added value, or null for another registry, whereas Forge's register returns
        // nothing.
        if (!key.equals(registryKey)) return null;
        Registry<T> registry = BuiltInRegistries.registry((ResourceKey<Registry<T>>) registryKey);
        if (registry == null) throw new IllegalStateException("No registry " + registryKey);
        return registry.add(name, value.get());
    }
}
