/*
 * Declares the mod's client key mappings as static constants and registers every one of them with
 * Forge when RegisterKeyMappingsEvent fires on the client mod bus. The five hotkeys use the
 * IN_GAME conflict context. The five market shortcuts use the GUI context and reuse only the B and
 * V keys, told apart by their KeyModifier.
 */
package kr.zallenex.mod.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Global keybindings: in-game hotkeys for the hub, notifications, bank, info overlay
 * and land border, plus GUI-scoped market shortcuts.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class UtopiaKeys {

    /**
     * Translation key shared by every mapping below, so they all appear under one heading in the
     * controls menu.
     */
    public static final String CATEGORY = "key.categories.utopia";

    public static final KeyMapping OPEN_HUB = new KeyMapping("key.utopia.open_hub",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, CATEGORY);
    public static final KeyMapping OPEN_NOTIFICATIONS = new KeyMapping("key.utopia.notifications",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, CATEGORY);
    /** Unbound by default. */
    public static final KeyMapping OPEN_BANK = new KeyMapping("key.utopia.open_bank",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, -1, CATEGORY);
    /**
     * Z by default. Like the other IN_GAME mappings, it does not conflict with GUI-scoped mappings
     * on the same key.
     */
    public static final KeyMapping INFO_OVERLAY = new KeyMapping("key.utopia.info_overlay",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, CATEGORY);
    /** Toggles the land border. */
    public static final KeyMapping TOGGLE_BORDER = new KeyMapping("key.utopia.land_border",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, CATEGORY);

    // Market shortcuts: B buys one, Shift+B buys a set, V sells one, Ctrl+V sells the
    // hovered stack, and Shift+V sells all. GUI-scoped so they only fire in screens.
    public static final KeyMapping MARKET_BUY_ONE = new KeyMapping("key.utopia.market_buy_one",
            KeyConflictContext.GUI, KeyModifier.NONE,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, CATEGORY);
    /**
     * Same key as MARKET_BUY_ONE; only the SHIFT modifier tells the two apart, so rebinding one
     * without the modifier can make them collide.
     */
    public static final KeyMapping MARKET_BUY_SET = new KeyMapping("key.utopia.market_buy_set",
            KeyConflictContext.GUI, KeyModifier.SHIFT,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, CATEGORY);
    public static final KeyMapping MARKET_SELL_ONE = new KeyMapping("key.utopia.market_sell_one",
            KeyConflictContext.GUI, KeyModifier.NONE,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CATEGORY);
    /**
     * Third mapping on V. CONTROL separates it from MARKET_SELL_ONE (no modifier) and
     * MARKET_SELL_ALL (SHIFT).
     */
    public static final KeyMapping MARKET_SELL_STACK = new KeyMapping("key.utopia.market_sell_hovered",
            KeyConflictContext.GUI, KeyModifier.CONTROL,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CATEGORY);
    public static final KeyMapping MARKET_SELL_ALL = new KeyMapping("key.utopia.market_sell_all",
            KeyConflictContext.GUI, KeyModifier.SHIFT,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CATEGORY);

    /**
     * Holds constants only and is never instantiated.
     */
    private UtopiaKeys() {
    }

    /**
     * Runs once on the client during mod loading; a mapping left out of this list does not show in
     * the controls menu and its binding is not saved.
     */
    @SubscribeEvent
    public static void onRegister(RegisterKeyMappingsEvent e) {
        // The constants are built in the static initializer, so every field is non-null by the
        // time the event arrives.
        e.register(OPEN_HUB);
        e.register(OPEN_NOTIFICATIONS);
        e.register(OPEN_BANK);
        e.register(INFO_OVERLAY);
        e.register(TOGGLE_BORDER);
        e.register(MARKET_BUY_ONE);
        e.register(MARKET_BUY_SET);
        e.register(MARKET_SELL_ONE);
        e.register(MARKET_SELL_STACK);
        e.register(MARKET_SELL_ALL);
    }
}
