// Stand-in for Forge ForgeRegistries: only what Utopia calls.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = of(Registries.f_256747_);
    public static final IForgeRegistry<Item> ITEMS = of(Registries.ITEM);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = of(Registries.BLOCK_ENTITY_TYPE);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = of(Registries.MENU);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = of(Registries.SOUND_EVENT);

    private ForgeRegistries() {}

    /**
     * Each registry here only wraps its key and looks up the game's built-in registry on every
     * call, whereas Forge builds its own registry objects.
     */
    private static <T> IForgeRegistry<T> of(ResourceKey<Registry<T>> key) {
        return new IForgeRegistry<>() {
            public ResourceKey<Registry<T>> getRegistryKey() { return key; }

            public Registry<T> registry() { return BuiltInRegistries.registry(key); }
        };
    }
}
