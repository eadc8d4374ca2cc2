// Stand-in for Minecraft Enemy: only what Utopia calls.
package net.minecraft.world.entity.monster;

/** Marks hostile mobs. */
public interface Enemy {
}
