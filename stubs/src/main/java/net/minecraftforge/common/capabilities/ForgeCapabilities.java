// Stand-in for Forge ForgeCapabilities: only what Utopia calls.
package net.minecraftforge.common.capabilities;

public final class ForgeCapabilities {
    /** Item storage (Forge's IItemHandler, which Utopia never touches beyond presence). */
    public static final Capability<Object> ITEM_HANDLER = new Capability<>("item_handler");

    private ForgeCapabilities() {}
}
