// Stand-in for Minecraft Recipe: only what Utopia calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A crafting recipe: its ingredients and its result. */
public interface Recipe<C extends Container> {
    ResourceLocation getId();
    /** getIngredients */
    NonNullList<Ingredient> m_7527_();
    /** getResultItem */
    ItemStack m_8043_(RegistryAccess access);
}
