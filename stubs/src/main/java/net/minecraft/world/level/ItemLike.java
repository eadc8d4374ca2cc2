// Stand-in for Minecraft ItemLike: only what Utopia calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything with an item form: items and blocks. */
public interface ItemLike {
    /** asItem */
    Item m_5456_();
}
