// Stand-in for Forge KeyConflictContext: only what Utopia calls.
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

/** Where a key mapping counts: anywhere, only with a screen open, or only in game (no screen). */
public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL, GUI, IN_GAME;

    @Override
    public boolean isActive() {
        return switch (this) {
            case UNIVERSAL -> true;
            case GUI -> Minecraft.m_91087_().f_91080_ != null;
            case IN_GAME -> Minecraft.m_91087_().f_91080_ == null;
        };
    }
}
