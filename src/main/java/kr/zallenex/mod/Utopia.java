/*
 * Forge mod entry point. The constructor runs once at load: it registers the network channel,
 * attaches each deferred registry to the mod event bus, registers the server and client config
 * specs, and logs the version.
 */
package kr.zallenex.mod;

import com.mojang.logging.LogUtils;

import kr.zallenex.mod.config.UtopiaClientConfig;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.item.UtopiaItems;
import kr.zallenex.mod.menu.UtopiaMenus;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.shop.UtopiaBlocks;
import kr.zallenex.mod.sound.UtopiaSounds;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Utopia 모드 진입점 — 네트워크 채널, 레지스트리, 설정을 등록한다.
 */
@Mod(Utopia.MODID)
public final class Utopia {
    public static final String MODID = "utopia";
    public static final Logger LOG = LogUtils.getLogger();

    public Utopia() {
        // Read from the mod container that is active during construction, and used only in the
        // final log line.
        String ver = ModLoadingContext.get()
                .getActiveContainer()
                .getModInfo()
                .getVersion()
                .toString();

        UtopiaNet.register();

        // Registries attach to the mod bus, not the game bus, so their entries are created during
        // Forge's registry events.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        UtopiaItems.ITEMS.register(modBus);
        UtopiaItems.TABS.register(modBus);
        UtopiaMenus.MENUS.register(modBus);
        UtopiaBlocks.BLOCKS.register(modBus);
        UtopiaBlocks.BLOCK_ENTITIES.register(modBus);
        UtopiaSounds.SOUNDS.register(modBus);

        ModLoadingContext ctx = ModLoadingContext.get();
        ctx.registerConfig(ModConfig.Type.SERVER, UtopiaConfig.SERVER_SPEC);
        ctx.registerConfig(ModConfig.Type.CLIENT, UtopiaClientConfig.CLIENT_SPEC);

        LOG.info("[Utopia] 로드됨 v{}", ver);
    }
}
