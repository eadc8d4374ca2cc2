// Stand-in for Minecraft ClientPacketListener: only what Utopia calls.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The local client's side of its connection; it shares the server player's link in this one process. */
public class ClientPacketListener {
    private final ServerPlayer player;

    public ClientPacketListener(ServerPlayer player) { this.player = player; }

    public Connection m_104910_() { return player.f_8906_.f_9742_; }

    /** The online player with that UUID, or null. */
    public PlayerInfo m_104949_(UUID id) {
        ServerPlayer p = player.f_8924_.m_6846_().m_11259_(id);
        // Builds a new PlayerInfo on every call; Minecraft returns one cached tab-list entry per
        // UUID.
        return p == null ? null : new PlayerInfo(p.m_36316_());
    }

    /** Runs a command (without the slash) on the server as this player. */
    public void m_246623_(String command) {
        MinecraftServer server = player.f_8924_;
        server.execute(() -> server.m_129892_().m_230957_(player.m_20203_(), command));
    }
}
