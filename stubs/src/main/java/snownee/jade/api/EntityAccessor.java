// Stand-in for Jade EntityAccessor: only what Utopia calls.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;

/** The entity under the crosshair. */
public record EntityAccessor(Entity getEntity) {
}
