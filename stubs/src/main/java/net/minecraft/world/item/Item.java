// Stand-in for Minecraft Item: only what Utopia calls.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** A kind of item; its id is its key in BuiltInRegistries.ITEM. */
public class Item implements ItemLike {
    private final int maxStackSize;
    private final Item craftingRemainder;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.craftingRemainder = properties.craftingRemainder;
    }

    public Item m_5456_() { return this; }
    public ResourceLocation id() { return BuiltInRegistries.f_257033_.m_7981_(this); }

    /** getMaxStackSize */
    public int m_41459_() { return maxStackSize; }
    /** Forge's stack-aware getMaxStackSize */
    public int getMaxStackSize(ItemStack stack) { return m_41459_(); }
    /** getDefaultInstance */
    public ItemStack m_7968_() { return new ItemStack(this); }
    /** hasCraftingRemainingItem, e.g. a bucket left after crafting with milk */
    public boolean m_41470_() { return craftingRemainder != null; }

    public String getDescriptionId() { return "item." + id().getNamespace() + "." + id().getPath(); }
    /** getDescription: the translated name */
    public Component m_41466_() { return Component.m_237115_(getDescriptionId()); }

    /** inventoryTick: each tick while the stack is in an entity's inventory */
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    /** appendHoverText: lines added under the name in the tooltip */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}

    @Override public String toString() { return id().getPath(); }

    public static class Properties {
        int maxStackSize = 64;
        Item craftingRemainder;

        /** stacksTo */
        public Properties m_41487_(int max) { maxStackSize = max; return this; }
        public Properties craftRemainder(Item item) { craftingRemainder = item; return this; }
    }
}
