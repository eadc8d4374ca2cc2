// Stand-in for Minecraft Container: only what Utopia calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Numbered item slots. */
public interface Container {
    /** getContainerSize */
    int m_6643_();
    /** getItem */
    ItemStack m_8020_(int slot);
    /** setItem */
    void m_6836_(int slot, ItemStack stack);
    /** removeItem: takes up to count from the slot */
    ItemStack m_7407_(int slot, int count);
    /** removeItemNoUpdate: empties the slot and returns what was there */
    ItemStack m_8016_(int slot);
    /** setChanged */
    void m_6596_();
    /** canPlaceItem */
    default boolean m_7013_(int slot, ItemStack stack) { return true; }
    /**
     * A default of true here; Minecraft's Container leaves stillValid abstract.
     */
    default boolean stillValid(Player player) { return true; }
    default int getMaxStackSize() { return 64; }
}
