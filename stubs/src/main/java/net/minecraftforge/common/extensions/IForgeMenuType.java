// Stand-in for Forge IForgeMenuType: only what Utopia calls.
package net.minecraftforge.common.extensions;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

/** Forge's side of MenuType: a menu type whose client copy is built from the opening packet's extra bytes. */
public interface IForgeMenuType<T extends AbstractContainerMenu> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) { return new MenuType<>(factory); }

    /** The client's menu for the window, built from the extra bytes when the type was made from an IContainerFactory. */
    T create(int windowId, Inventory playerInv, FriendlyByteBuf extraData);
}
