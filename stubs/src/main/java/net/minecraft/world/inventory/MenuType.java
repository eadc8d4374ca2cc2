// Stand-in for Minecraft MenuType: only what Utopia calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** A kind of menu; the client builds its copy of an opened menu with create. */
public class MenuType<T extends AbstractContainerMenu> implements net.minecraftforge.common.extensions.IForgeMenuType<T> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::threeRows);

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> { T create(int id, Inventory inv); }

    private final MenuSupplier<T> supplier;

    /**
     * This constructor takes no FeatureFlagSet, unlike Minecraft's.
     */
    public MenuType(MenuSupplier<T> supplier) { this.supplier = supplier; }

    /** The client side's menu for a window id. */
    public T create(int id, Inventory inv) { return supplier.create(id, inv); }

    /** Forge: the client side's menu built from the extra bytes of the opening packet. */
    @Override
    public T create(int id, Inventory inv, net.minecraft.network.FriendlyByteBuf extraData) {
        return supplier instanceof net.minecraftforge.network.IContainerFactory<T> f ? f.create(id, inv, extraData) : supplier.create(id, inv);
    }
}
