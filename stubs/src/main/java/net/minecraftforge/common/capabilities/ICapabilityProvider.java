// Stand-in for Forge ICapabilityProvider: only what Utopia calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

/** Implemented by BlockEntity; a plain block entity offers no capability. */
public interface ICapabilityProvider {
    /**
     * Always empty here; Forge instead hands the call to the sided getCapability with a null side.
     */
    default <T> LazyOptional<T> getCapability(Capability<T> cap) { return LazyOptional.empty(); }
}
