// Stand-in for Minecraft ChestBlockEntity: only what Utopia calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A chest's 27 slots; opening it shows them in a chest menu. */
public class ChestBlockEntity extends BlockEntity implements MenuProvider, Container {
    /**
     * Valid for no block, so isValid is false for every state, unlike Minecraft, whose chest type
     * lists the chest block.
     */
    public static final BlockEntityType<ChestBlockEntity> TYPE = new BlockEntityType<>(ChestBlockEntity::new, Set.of());

    public final SimpleContainer items = new SimpleContainer(27);

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    public Component m_5446_() { return Component.m_237115_("container.chest"); }
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) { return ChestMenu.threeRows(id, inv, this); }

    public int m_6643_() { return items.m_6643_(); }
    public ItemStack m_8020_(int slot) { return items.m_8020_(slot); }
    public void m_6836_(int slot, ItemStack stack) { items.m_6836_(slot, stack); }
    public ItemStack m_7407_(int slot, int count) { return items.m_7407_(slot, count); }
    public ItemStack m_8016_(int slot) { return items.m_8016_(slot); }

    @Override protected void m_183515_(CompoundTag tag) { tag.m_128365_("Items", items.m_7927_()); }
    @Override public void m_142466_(CompoundTag tag) { items.m_7797_(tag.m_128437_("Items", 10)); }
}
