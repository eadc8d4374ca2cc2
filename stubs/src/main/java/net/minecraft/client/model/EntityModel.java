// Stand-in for Minecraft EntityModel: only what Utopia calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/**
 * Empty here; Minecraft's holds animation state and setupAnim.
 */
public abstract class EntityModel<T extends Entity> {
}
