// Stand-in for Minecraft BuiltInRegistries: only what Utopia calls.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The game's registries. Vanilla entries come from Blocks and Items (a small set); the mod's come
 * through Forge's DeferredRegister, which adds to these with Registry.register.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Map<ResourceKey<?>, Registry<?>> ALL = new HashMap<>();

    public static final Registry<Block> BLOCK = make(Registries.f_256747_, "air");
    /** ITEM: unknown ids give air */
    public static final Registry<Item> f_257033_ = make(Registries.ITEM, "air");
    public static final Registry<Item> ITEM = f_257033_;
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<MenuType<?>> MENU = make(Registries.MENU, null);
    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.f_279569_, null);

    static {
        Blocks.Vanilla.register(BLOCK);
        Items.Vanilla.register(f_257033_, BLOCK);
    }

    private static <T> Registry<T> make(ResourceKey<? extends Registry<T>> key, String defaultKey) {
        Registry<T> r = new MappedRegistry<>(key, defaultKey == null ? null : new ResourceLocation(defaultKey));
        ALL.put(key, r);
        return r;
    }

    /** The registry with this key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) { return (Registry<T>) ALL.get(key); }
}
