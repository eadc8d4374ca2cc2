// Stand-in for Minecraft ComponentContents: only what Utopia calls.
package net.minecraft.network.chat;

/** The own text of a component (literal or translated), before its siblings. */
public interface ComponentContents {
    String resolve();
}
