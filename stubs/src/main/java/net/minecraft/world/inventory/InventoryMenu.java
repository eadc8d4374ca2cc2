// Stand-in for Minecraft InventoryMenu: only what Utopia calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The menu a player has open when no other is: their 27 main slots, then the hotbar. */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inv) {
        super(null, 0);
        // Only main and hotbar slots appear here, at menu indices 0-35, while Minecraft's menu
        // also has crafting, armour and offhand slots.
        for (int i = 9; i < 36; i++) m_38897_(new Slot(inv, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inv, i, 8 + i * 18, 142));
    }

    /** Shift-click moves between the main slots and the hotbar. */
    public ItemStack m_7648_(Player player, int index) {
        Slot s = f_38839_.get(index);
        if (!s.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = s.m_7993_(), copy = stack.m_41777_();
        if (!(index < 27 ? m_38903_(stack, 27, 36, false) : m_38903_(stack, 0, 27, false))) return ItemStack.f_41583_;
        if (stack.m_41619_()) s.set(ItemStack.f_41583_); else s.m_6654_();
        return copy;
    }

    public boolean m_6875_(Player player) { return true; }
}
