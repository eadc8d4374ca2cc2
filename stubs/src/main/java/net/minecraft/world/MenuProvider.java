// Stand-in for Minecraft MenuProvider: only what Utopia calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Something that opens a named menu. */
public interface MenuProvider extends MenuConstructor {
    /** getDisplayName: the menu title */
    Component m_5446_();
}
