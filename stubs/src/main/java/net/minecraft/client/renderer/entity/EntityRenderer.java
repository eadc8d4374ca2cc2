// Stand-in for Minecraft EntityRenderer: only what Utopia calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/**
 * Empty here, unlike Minecraft's, which renders entities.
 */
public abstract class EntityRenderer<T extends Entity> {
}
