// Stand-in for Minecraft Gui: only what Utopia calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** The in-game HUD; here only its chat box and action bar. */
public class Gui {
    private final ChatComponent chat = new ChatComponent();
    /**
     * The animate flag is not kept, unlike the game, which uses it to cycle the action bar's
     * colour.
     */
    private Component overlayMessage;

    public Gui(Minecraft minecraft) {}

    public ChatComponent m_93076_() { return chat; }

    /** The action bar line. */
    public void m_93063_(Component message, boolean animate) { overlayMessage = message; }

    public Component overlayMessage() { return overlayMessage; }
}
