// Stand-in for Minecraft NarratableEntry: only what Utopia calls.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    default void m_142291_(NarrationElementOutput output) {}
}
