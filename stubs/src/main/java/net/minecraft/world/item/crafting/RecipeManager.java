// Stand-in for Minecraft RecipeManager: only what Utopia calls.
package net.minecraft.world.item.crafting;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.core.registries.BuiltInRegistries;

/** The server's recipes by id: a few vanilla ones, plus any added. */
public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    /**
     * Minecraft's RecipeManager starts empty and is filled from data packs on reload; this stub
     * starts with these four recipes and uses single items where vanilla uses tags, such as planks
     * and logs.
     */
    public RecipeManager() {
        Ingredient iron = Ingredient.of(item("iron_ingot")), wheat = Ingredient.of(item("wheat")), planks = Ingredient.of(item("oak_planks"));
        add(new ShapedRecipe(new ResourceLocation("iron_block"), 3, 3, NonNullList.of(Ingredient.EMPTY, iron, iron, iron, iron, iron, iron, iron, iron, iron), new ItemStack(item("iron_block"))));
        add(new ShapedRecipe(new ResourceLocation("bread"), 3, 1, NonNullList.of(Ingredient.EMPTY, wheat, wheat, wheat), new ItemStack(Items.f_42799_)));
        add(new ShapedRecipe(new ResourceLocation("stick"), 1, 2, NonNullList.of(Ingredient.EMPTY, planks, planks), new ItemStack(item("stick"), 4)));
        add(new ShapelessRecipe(new ResourceLocation("oak_planks"), new ItemStack(item("oak_planks"), 4), NonNullList.of(Ingredient.EMPTY, Ingredient.of(item("oak_log")))));
    }

    private static ItemLike item(String id) { return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id)); }

    public void add(Recipe<?> recipe) { recipes.put(recipe.getId(), recipe); }
    /** byKey */
    public Optional<Recipe<?>> m_44043_(ResourceLocation id) { return Optional.ofNullable(recipes.get(id)); }
    /** getRecipeIds */
    public Stream<ResourceLocation> m_44073_() { return Collections.unmodifiableSet(recipes.keySet()).stream(); }
}
