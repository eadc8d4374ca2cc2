// Stand-in for Minecraft ClientLevel: only what Utopia calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client's view of a dimension. Client and server share one process, so it reads the server
 * level's blocks, block entities, entities and time; the local player is its own entity, other players are
 * client-side copies.
 */
public class ClientLevel extends Level {
    private final Level server;

    public ClientLevel(Level server) {
        super(server.m_46472_(), true, null);
        this.server = server;
    }

    /** The server level this one shows. */
    public Level serverLevel() { return server; }

    @Override public long m_46467_() { return server.m_46467_(); }
    @Override public long m_46468_() { return server.m_46468_(); }
    @Override public BlockState m_8055_(BlockPos pos) { return server.m_8055_(pos); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return server.m_7702_(pos); }

    /** Other players as this client sees them: one client-side copy per server player, as long as this level lives. */
    private final java.util.Map<ServerPlayer, RemotePlayer> remote = new java.util.IdentityHashMap<>();

    @Override
    public Entity m_6815_(int id) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local != null && local.m_19879_() == id) return local;
        Entity e = server.m_6815_(id);
        // Non-player entities are the server's own objects here, unlike Minecraft, where the
        // client keeps separate entity copies.
        return e instanceof ServerPlayer p ? remote.computeIfAbsent(p, sp -> new RemotePlayer(this, sp)) : e;
    }

    /** Another player on this client: follows its server player (id, life, game mode, visibility). */
    private static final class RemotePlayer extends AbstractClientPlayer {
        private final ServerPlayer server;

        RemotePlayer(ClientLevel level, ServerPlayer server) {
            super(level, server.m_20183_(), server.m_36316_());
            this.server = server;
        }

        @Override public int m_19879_() { return server.m_19879_(); }
        @Override public boolean m_6084_() { return server.m_6084_(); }
        @Override public boolean m_5833_() { return server.m_5833_(); }
        @Override public boolean m_20145_() { return server.m_20145_(); }
        @Override public boolean m_213877_() { return server.m_213877_(); }
    }
}
