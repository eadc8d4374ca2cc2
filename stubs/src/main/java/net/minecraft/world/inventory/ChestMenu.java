// Stand-in for Minecraft ChestMenu: only what Utopia calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest window: the chest's rows of 9, then the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int size;

    public ChestMenu(MenuType<?> type, int id, Inventory inv, Container container, int rows) {
        super(type, id);
        // Neither startOpen nor stopOpen is called on the container here, while Minecraft's
        // ChestMenu calls both when the menu opens and closes.
        this.container = container;
        this.size = rows * 9;
        for (int i = 0; i < size; i++) m_38897_(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        int y = 18 + rows * 18 + 13;
        for (int i = 9; i < 36; i++) m_38897_(new Slot(inv, i, 8 + (i % 9) * 18, y + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inv, i, 8 + i * 18, y + 58));
    }

    /** The client's copy, over an empty container. */
    public static ChestMenu threeRows(int id, Inventory inv) { return threeRows(id, inv, new SimpleContainer(27)); }
    public static ChestMenu threeRows(int id, Inventory inv, Container container) { return new ChestMenu(MenuType.GENERIC_9x3, id, inv, container, 3); }

    public Container getContainer() { return container; }

    public ItemStack m_7648_(Player player, int index) {
        Slot s = f_38839_.get(index);
        if (!s.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = s.m_7993_(), copy = stack.m_41777_();
        if (!(index < size ? m_38903_(stack, size, f_38839_.size(), true) : m_38903_(stack, 0, size, false))) return ItemStack.f_41583_;
        if (stack.m_41619_()) s.set(ItemStack.f_41583_); else s.m_6654_();
        return copy;
    }

    public boolean m_6875_(Player player) { return container.stillValid(player); }
}
