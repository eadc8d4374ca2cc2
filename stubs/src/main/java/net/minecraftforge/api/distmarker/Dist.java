// Stand-in for Forge Dist: only what Utopia calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    /**
     * Forge's Dist also has isClient and isDedicatedServer; this stub has only the two constants.
     */
    CLIENT, DEDICATED_SERVER
}
