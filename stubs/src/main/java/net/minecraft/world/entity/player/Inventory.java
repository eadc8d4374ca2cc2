// Stand-in for Minecraft Inventory: only what Utopia calls.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** The 36 main slots (0-8 the hotbar), 4 armour slots and the offhand, as one 41-slot container. */
public class Inventory implements Container {
    /** items */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.withSize(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.f_41583_);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.withSize(1, ItemStack.f_41583_);
    /** The hotbar slot in hand. */
    public int selected;
    /** player */
    public final Player f_35978_;
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, armor, f_35976_);
    private int timesChanged;

    public Inventory(Player player) { this.f_35978_ = player; }

    public ItemStack getSelected() { return f_35974_.get(selected); }
    public int getTimesChanged() { return timesChanged; }

    /**
     * add: merges the stack into matching stacks (hand first), then empty main slots. The stack
     * shrinks by what was taken; true when all of it went in.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int[] order = new int[37];
        order[0] = selected;
        order[1] = 40;
        for (int i = 0, k = 2; i < 36; i++) if (i != selected) order[k++] = i;
        for (int slot : order) {
            ItemStack s = m_8020_(slot);
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) {
                int n = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                if (n > 0) { s.grow(n); stack.m_41774_(n); }
            }
            if (stack.m_41619_()) break;
        }
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) f_35974_.set(i, stack.m_41620_(stack.m_41741_()));
        }
        m_6596_();
        return stack.m_41619_();
    }

    /** Items tick in their slots (cash and cheques hand themselves in this way). */
    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                if (!s.m_41619_()) s.m_41720_().m_6883_(s, f_35978_.m_9236_(), f_35978_, i, list == f_35974_ && i == selected);
            }
        }
    }

    private NonNullList<ItemStack> list(int slot) { return slot < 36 ? f_35974_ : slot < 40 ? armor : f_35976_; }
    private int index(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    public int m_6643_() { return 41; }
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < 41 ? list(slot).get(index(slot)) : ItemStack.f_41583_; }
    public void m_6836_(int slot, ItemStack stack) { list(slot).set(index(slot), stack); m_6596_(); }
    public ItemStack m_7407_(int slot, int count) {
        ItemStack s = m_8020_(slot);
        if (s.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack out = s.m_41620_(count);
        if (s.m_41619_()) list(slot).set(index(slot), ItemStack.f_41583_);
        m_6596_();
        return out;
    }
    public ItemStack m_8016_(int slot) {
        ItemStack s = m_8020_(slot);
        list(slot).set(index(slot), ItemStack.f_41583_);
        return s;
    }
    /** setChanged */
    public void m_6596_() { timesChanged++; }
    /**
     * Only the owning player counts as valid here, at any distance, while Minecraft accepts any
     * player who is not removed and stays within 8 blocks.
     */
    public boolean stillValid(Player player) { return player == f_35978_ && !player.m_213877_(); }
}
