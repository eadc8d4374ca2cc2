// Stand-in for Minecraft Slot: only what Utopia calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, showing one slot of a container at x, y. */
public class Slot {
    private final int slot;
    /** container */
    public final Container f_40218_;
    /** index: the slot's place in its menu */
    public int f_40219_;
    /** x, y */
    public final int f_40220_, f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    public int getContainerSlot() { return slot; }
    /** getItem */
    public ItemStack m_7993_() { return f_40218_.m_8020_(slot); }
    /** hasItem */
    public boolean m_6657_() { return !m_7993_().m_41619_(); }
    /** mayPlace */
    public boolean m_5857_(ItemStack stack) { return f_40218_.m_7013_(slot, stack); }
    /** mayPickup */
    public boolean m_8010_(Player player) { return true; }
    /** setByPlayer */
    public void m_269060_(ItemStack stack) { set(stack); }
    public void set(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
        m_6654_();
    }
    /** setChanged */
    public void m_6654_() { f_40218_.m_6596_(); }
    public int getMaxStackSize(ItemStack stack) { return Math.min(f_40218_.getMaxStackSize(), stack.m_41741_()); }
    public ItemStack remove(int count) { return f_40218_.m_7407_(slot, count); }
}
