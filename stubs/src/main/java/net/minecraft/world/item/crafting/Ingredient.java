// Stand-in for Minecraft Ingredient: only what Utopia calls.
package net.minecraft.world.item.crafting;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** One recipe slot: the stacks that may fill it. */
public class Ingredient {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);

    /**
     * getItems hands out a copy here; Minecraft returns this array itself.
     */
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) { this.items = items; }

    public static Ingredient of(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new)); }

    /** getItems */
    public ItemStack[] m_43908_() { return items.clone(); }
    /** isEmpty */
    public boolean m_43947_() { return items.length == 0; }
}
