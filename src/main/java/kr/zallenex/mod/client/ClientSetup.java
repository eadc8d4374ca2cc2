/*
 * Registers client-only pieces when the mod sets up: a block entity renderer for the shop block
 * entity, and, as queued work, the hub apps, a screen factory for each of the mail, shop and trade
 * menus, and the default info overlays.
 */
package kr.zallenex.mod.client;

import kr.zallenex.mod.client.hub.HubAppRegistration;
import kr.zallenex.mod.client.mail.MailComposeScreen;
import kr.zallenex.mod.client.overlay.InfoOverlay;
import kr.zallenex.mod.client.shop.ShopOwnerScreen;
import kr.zallenex.mod.client.shop.ShopRenderer;
import kr.zallenex.mod.client.trade.TradeScreen;
import kr.zallenex.mod.mail.MailComposeMenu;
import kr.zallenex.mod.menu.UtopiaMenus;
import kr.zallenex.mod.shop.ShopOwnerMenu;
import kr.zallenex.mod.shop.UtopiaBlocks;
import kr.zallenex.mod.trade.TradeMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** 클라이언트 전용 등록(화면·렌더러). 서버에서는 클래스 로딩 자체가 일어나지 않는다(Dist.CLIENT). */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    private ClientSetup() {
    }

    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers e) {
        // ShopRenderer::new serves as the provider, so a renderer is built from the context the
        // event supplies.
        e.registerBlockEntityRenderer(UtopiaBlocks.SHOP_BE.get(), ShopRenderer::new);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent e) {
        // enqueueWork defers the body so these registrations run on the main thread rather than
        // during parallel setup.
        e.enqueueWork(() -> {
            HubAppRegistration.registerAll();
            // Each m_96206_ call pairs a menu type from UtopiaMenus with a factory that builds the
            // matching screen from the menu, the inventory and the title.
            MenuScreens.<MailComposeMenu, MailComposeScreen>m_96206_(
                    UtopiaMenus.MAIL.get(),
                    (menu, inventory, title) -> new MailComposeScreen(menu, inventory, title));
            MenuScreens.<ShopOwnerMenu, ShopOwnerScreen>m_96206_(
                    UtopiaMenus.SHOP.get(),
                    (menu, inventory, title) -> new ShopOwnerScreen(menu, inventory, title));
            MenuScreens.<TradeMenu, TradeScreen>m_96206_(
                    UtopiaMenus.TRADE.get(),
                    (menu, inventory, title) -> new TradeScreen(menu, inventory, title));
            InfoOverlay.registerDefaults();
        });
    }
}
