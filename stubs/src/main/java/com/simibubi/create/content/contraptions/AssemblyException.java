// Stand-in for Create AssemblyException: only what Utopia calls.
package com.simibubi.create.content.contraptions;

import net.minecraft.network.chat.Component;

/** Refuses an assembly with a message for the player. */
public class AssemblyException extends Exception {
    public final Component component;

    public AssemblyException(Component component) {
        this.component = component;
    }
}
