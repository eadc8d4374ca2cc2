// Stand-in for Minecraft CreativeModeTab: only what Utopia calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A creative inventory tab: a title, an icon and the items it lists. */
public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator items;

    private CreativeModeTab(Builder b) { title = b.title; icon = b.icon; items = b.items; }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return title; }
    public ItemStack getIconItem() { return icon == null ? ItemStack.f_41583_ : icon.get(); }
    /** The stacks the tab lists, generated afresh. */
    public List<ItemStack> getDisplayItems() {
        // The list is rebuilt from the generator on every call, while Minecraft fills it once in
        // buildContents and returns that stored collection.
        List<ItemStack> out = new ArrayList<>();
        if (items != null) items.accept(new ItemDisplayParameters(), item -> out.add(new ItemStack(item)));
        return out;
    }

    /**
     * This class carries nothing here, while Minecraft's holds the enabled features and the
     * operator flag.
     */
    public static final class ItemDisplayParameters {}

    @FunctionalInterface
    public interface DisplayItemsGenerator { void accept(ItemDisplayParameters params, Output out); }

    @FunctionalInterface
    public interface Output {
        /** accept */
        void m_246326_(ItemLike item);
    }

    public static class Builder {
        private Component title = Component.m_237119_();
        private Supplier<ItemStack> icon;
        private DisplayItemsGenerator items;

        /** title */
        public Builder m_257941_(Component t) { title = t; return this; }
        /** icon */
        public Builder m_257737_(Supplier<ItemStack> i) { icon = i; return this; }
        /** displayItems */
        public Builder m_257501_(DisplayItemsGenerator g) { items = g; return this; }
        /** build */
        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }
}
