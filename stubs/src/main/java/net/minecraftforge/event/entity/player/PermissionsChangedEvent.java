// Stand-in for Forge PermissionsChangedEvent: only what Utopia calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;

/** A player's op level changed (op / deop). */
public class PermissionsChangedEvent extends PlayerEvent {
    private final int newLevel, oldLevel;

    public PermissionsChangedEvent(ServerPlayer player, int newLevel, int oldLevel) {
        super(player);
        this.newLevel = newLevel;
        this.oldLevel = oldLevel;
    }

    public int getNewLevel() { return newLevel; }

    public int getOldLevel() { return oldLevel; }
}
