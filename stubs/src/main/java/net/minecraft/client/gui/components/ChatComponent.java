// Stand-in for Minecraft ChatComponent: only what Utopia calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The chat box: keeps every message added on the client. */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    private int taken;

    /**
     * This stub never trims the history, unlike Minecraft, which keeps at most 100 messages.
     */
    public synchronized void m_93785_(Component message) { messages.add(message); }

    /** Messages added since the last call. */
    public synchronized List<Component> takeNew() {
        List<Component> out = List.copyOf(messages.subList(taken, messages.size()));
        taken = messages.size();
        return out;
    }
}
