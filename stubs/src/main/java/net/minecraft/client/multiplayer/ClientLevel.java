// Stand-in for Minecraft ClientLevel: only what Utopia calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client's view of a dimension. Client and server share one process, so it reads the server
 * level's blocks, block entities, entities and time; the local player is its own entity.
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

    @Override
    public Entity m_6815_(int id) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        return local != null && local.m_19879_() == id ? local : server.m_6815_(id);
    }
}
