// Stand-in for Minecraft KeyboardHandler: only what Utopia calls.
package net.minecraft.client;

/** Here only the clipboard, kept in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    /**
     * Reads an in-memory string, unlike the game, which reads the system clipboard.
     */
    public String m_90876_() { return clipboard; }

    public void m_90911_(String text) { clipboard = text == null ? "" : text; }
}
