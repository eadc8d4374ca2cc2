// Stand-in for Minecraft ServerPlayerGameMode: only what Utopia calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** A player's game mode. */
public class ServerPlayerGameMode {
    private GameType mode = GameType.SURVIVAL;

    /** getGameModeForPlayer */
    public GameType m_9290_() { return mode; }

    /** changeGameModeForPlayer: false when already in that mode */
    public boolean m_143473_(GameType to) {
        if (to == mode) return false;
        mode = to;
        return true;
    }
}
