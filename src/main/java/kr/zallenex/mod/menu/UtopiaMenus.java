/*
 * Registers three menu types under the "utopia" namespace through one deferred register. The
 * RegistryObject fields resolve only after MENUS has been registered on an event bus, so they must
 * not be read before registration runs.
 */
package kr.zallenex.mod.menu;

import kr.zallenex.mod.mail.MailComposeMenu;
import kr.zallenex.mod.shop.ShopOwnerMenu;
import kr.zallenex.mod.trade.TradeMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class UtopiaMenus {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "utopia");
    /**
     * IForgeMenuType.create hands the factory the window id, the player inventory and the extra
     * data buffer sent on open, so each constructor reference here must match that shape.
     */
    public static final RegistryObject<MenuType<MailComposeMenu>> MAIL = MENUS.register("mail",
            () -> IForgeMenuType.create(MailComposeMenu::new));
    public static final RegistryObject<MenuType<ShopOwnerMenu>> SHOP = MENUS.register("shop",
            () -> IForgeMenuType.create(ShopOwnerMenu::new));
    public static final RegistryObject<MenuType<TradeMenu>> TRADE = MENUS.register("trade",
            () -> IForgeMenuType.create(TradeMenu::new));
    private UtopiaMenus() {}
}
