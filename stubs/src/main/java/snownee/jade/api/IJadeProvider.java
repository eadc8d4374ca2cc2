// Stand-in for Jade IJadeProvider: only what Utopia calls.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

/** A provider, known to Jade by its id. */
public interface IJadeProvider {
    ResourceLocation getUid();
}
