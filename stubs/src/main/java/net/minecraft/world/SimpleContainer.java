// Stand-in for Minecraft SimpleContainer: only what Utopia calls.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/** A container of a fixed number of slots. */
public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) { items = NonNullList.withSize(size, ItemStack.f_41583_); }

    public int m_6643_() { return items.size(); }
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_; }
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > getMaxStackSize()) stack.setCount(getMaxStackSize());
        m_6596_();
    }
    public ItemStack m_7407_(int slot, int count) {
        ItemStack s = m_8020_(slot);
        if (s.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack out = s.m_41620_(count);
        if (s.m_41619_()) items.set(slot, ItemStack.f_41583_);
        m_6596_();
        return out;
    }
    public ItemStack m_8016_(int slot) {
        ItemStack s = m_8020_(slot);
        if (s.m_41619_()) return ItemStack.f_41583_;
        items.set(slot, ItemStack.f_41583_);
        return s;
    }
    /**
     * Does nothing; Minecraft's SimpleContainer notifies its registered listeners here.
     */
    public void m_6596_() {}

    /**
     * addItem: merges a copy into matching stacks, then empty slots (canPlaceItem is not asked).
     * Returns what did not fit, empty when everything did.
     */
    public ItemStack m_19173_(ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int pass = 0; pass < 2 && !rest.m_41619_(); pass++) {
            for (int i = 0; i < items.size() && !rest.m_41619_(); i++) {
                ItemStack s = items.get(i);
                if (pass == 0 && !s.m_41619_() && ItemStack.m_150942_(s, rest)) {
                    int n = Math.min(rest.m_41613_(), Math.min(s.m_41741_(), getMaxStackSize()) - s.m_41613_());
                    if (n > 0) { s.grow(n); rest.m_41774_(n); }
                } else if (pass == 1 && s.m_41619_()) {
                    items.set(i, rest.m_41620_(Math.min(rest.m_41741_(), getMaxStackSize())));
                }
            }
        }
        if (rest.m_41613_() != stack.m_41613_()) m_6596_();
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    /** createTag: the non-empty stacks, in slot order */
    public ListTag m_7927_() {
        ListTag list = new ListTag();
        for (ItemStack s : items) if (!s.m_41619_()) list.add(s.m_41739_(new net.minecraft.nbt.CompoundTag()));
        return list;
    }

    /** fromTag: empties the container and adds each stack of the list */
    public void m_7797_(ListTag list) {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = ItemStack.m_41712_(list.m_128728_(i));
            if (!s.m_41619_()) m_19173_(s);
        }
    }

    @Override public String toString() { return items.stream().filter(s -> !s.m_41619_()).toList().toString(); }
}
