// Stand-in for Minecraft RenderShape: only what Utopia calls.
package net.minecraft.world.level.block;

/**
 * Lacks Minecraft's ENTITYBLOCK_ANIMATED value.
 */
public enum RenderShape { INVISIBLE, MODEL }
