// Stand-in for Minecraft AbstractContainerMenu: only what Utopia calls.
package net.minecraft.world.inventory;

import java.util.function.Consumer;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** An open window: slots over containers and the stack held on the cursor. */
public abstract class AbstractContainerMenu {
    private final MenuType<?> type;
    /** containerId */
    public final int f_38840_;
    /** slots */
    public final NonNullList<Slot> f_38839_ = NonNullList.create();
    private ItemStack carried = ItemStack.f_41583_;
    /** Set by the network side to copy this (server) menu's slots to the player's client copy; run by broadcastChanges. */
    public Consumer<AbstractContainerMenu> synchronizer;

    protected AbstractContainerMenu(MenuType<?> type, int id) { this.type = type; this.f_38840_ = id; }

    public MenuType<?> getType() { return type; }

    /** quickMoveStack: the shift-click move out of slot index; empty when nothing more moves */
    public abstract ItemStack m_7648_(Player player, int index);
    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** getCarried */
    public ItemStack m_142621_() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    /** broadcastChanges */
    public void m_38946_() { if (synchronizer != null) synchronizer.accept(this); }

    /** removed: the window closes; a stack on the cursor goes back to the player */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(carried)) player.m_36176_(carried, false);
            carried = ItemStack.f_41583_;
        }
    }

    /** clearContainer: hands every stack of the container to the player (dropping what does not fit) */
    protected void m_150411_(Player player, Container c) {
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8016_(i);
            if (!s.m_41619_() && !player.m_150109_().m_36054_(s)) player.m_36176_(s, false);
        }
    }

    /**
     * moveItemStackTo: merges stack into slots [start, end) (backwards when reverse), first onto
     * matching stacks, then into empty slots that accept it. True when anything moved.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int k = 0; k < end - start && !stack.m_41619_(); k++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - k : start + k);
                ItemStack s = slot.m_7993_();
                if (pass == 0 && !s.m_41619_() && ItemStack.m_150942_(s, stack)) {
                    int n = Math.min(stack.m_41613_(), slot.getMaxStackSize(s) - s.m_41613_());
                    if (n > 0) { s.grow(n); stack.m_41774_(n); slot.m_6654_(); moved = true; }
                } else if (pass == 1 && s.m_41619_() && slot.m_5857_(stack)) {
                    // The empty-slot pass goes on to further empty slots until the stack is used
                    // up, while Minecraft fills only the first empty slot and stops.
                    slot.set(stack.m_41620_(slot.getMaxStackSize(stack)));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /**
     * A click on slot index with the left (0) or right (1) button; shift moves with quickMoveStack.
     * A plain click picks up, puts down, merges or swaps with the cursor stack.
     */
    public void clicked(int index, int button, boolean shift, Player player) {
        // A click outside every slot is ignored here, while Minecraft drops the cursor stack for
        // slot index -999.
        if (index < 0 || index >= f_38839_.size()) return;
        Slot slot = f_38839_.get(index);
        if (shift) {
            for (ItemStack r = m_7648_(player, index); !r.m_41619_() && ItemStack.m_150942_(slot.m_7993_(), r); r = m_7648_(player, index)) { }
            m_38946_();
            return;
        }
        ItemStack in = slot.m_7993_();
        if (carried.m_41619_()) {
            if (!in.m_41619_() && slot.m_8010_(player)) carried = slot.remove(button == 0 ? in.m_41613_() : (in.m_41613_() + 1) / 2);
        } else if (slot.m_5857_(carried)) {
            if (in.m_41619_() || ItemStack.m_150942_(in, carried)) {
                int n = Math.min(button == 0 ? carried.m_41613_() : 1, slot.getMaxStackSize(carried) - in.m_41613_());
                if (n > 0) {
                    if (in.m_41619_()) slot.set(carried.m_41620_(n)); else { in.grow(n); carried.m_41774_(n); slot.m_6654_(); }
                }
            } else if (slot.m_8010_(player) && carried.m_41613_() <= slot.getMaxStackSize(carried)) {
                ItemStack old = in;
                slot.set(carried);
                carried = old;
            }
        }
        m_38946_();
    }
}
