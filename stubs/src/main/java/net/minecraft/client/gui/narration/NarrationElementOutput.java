// Stand-in for Minecraft NarrationElementOutput: only what Utopia calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Receives what a widget would have the narrator say. */
public interface NarrationElementOutput {
    void m_169146_(NarratedElementType type, Component text);
}
