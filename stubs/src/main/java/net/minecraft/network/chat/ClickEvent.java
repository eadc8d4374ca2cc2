// Stand-in for Minecraft ClickEvent: only what Utopia calls.
package net.minecraft.network.chat;

/** What clicking a piece of chat does (run, suggest or copy the value, open a URL). */
public record ClickEvent(Action action, String value) {
    /**
     * Lacks Minecraft's OPEN_FILE and CHANGE_PAGE actions.
     */
    public enum Action { OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND, COPY_TO_CLIPBOARD }
}
