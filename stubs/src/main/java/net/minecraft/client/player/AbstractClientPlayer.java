// Stand-in for Minecraft AbstractClientPlayer: only what Utopia calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it. */
public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, BlockPos pos, GameProfile profile) {
        // The yaw is fixed at 0 here; Minecraft uses the level's spawn angle.
        super(level, pos, 0F, profile);
    }
}
