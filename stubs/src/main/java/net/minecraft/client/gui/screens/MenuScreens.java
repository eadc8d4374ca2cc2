// Stand-in for Minecraft MenuScreens: only what Utopia calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Screen factories by menu type: a menu the server opens gets its screen from here. */
public class MenuScreens {
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U m_96214_(T menu, Inventory inventory, Component title);
    }

    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void m_96206_(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        synchronized (SCREENS) {
            if (SCREENS.put(type, factory) != null) throw new IllegalStateException("Duplicate registration for " + type);
        }
    }

    /** Shows the screen for an opened client menu; false when its type has no screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean open(MenuType<?> type, AbstractContainerMenu menu, Minecraft mc, Component title) {
        ScreenConstructor factory;
        synchronized (SCREENS) { factory = SCREENS.get(type); }
        // An unregistered type just gives false here, where Minecraft's MenuScreens logs a warning
        // about the missing screen.
        if (factory == null || mc.f_91074_ == null) return false;
        mc.m_91152_((Screen) factory.m_96214_(menu, mc.f_91074_.m_150109_(), title));
        return true;
    }
}
