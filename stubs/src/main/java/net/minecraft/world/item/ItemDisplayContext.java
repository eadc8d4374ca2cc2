// Stand-in for Minecraft ItemDisplayContext: only what Utopia calls.
package net.minecraft.world.item;

/** How an item is being drawn. */
public enum ItemDisplayContext { GUI, GROUND }
