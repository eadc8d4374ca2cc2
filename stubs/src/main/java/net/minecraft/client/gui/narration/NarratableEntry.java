// Stand-in for Minecraft NarratableEntry: only what Utopia calls.
package net.minecraft.client.gui.narration;

/** Something the narrator can describe (widgets). */
public interface NarratableEntry {
}
