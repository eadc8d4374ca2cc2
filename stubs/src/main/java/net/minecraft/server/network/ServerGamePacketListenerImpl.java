// Stand-in for Minecraft ServerGamePacketListenerImpl: only what Utopia calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** The server end of a player's play connection. */
public class ServerGamePacketListenerImpl {
    /** connection */
    public final Connection f_9742_;
    /** player */
    public final ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
    }

    /** send */
    public void m_9829_(Packet<?> packet) { f_9742_.m_129512_(packet); }

    /** isAcceptingMessages: the connection is still open */
    public boolean m_6198_() { return f_9742_.m_129536_(); }

    /** disconnect: the player is told why and dropped at the next tick */
    public void m_9942_(Component reason) {
        // A closed connection makes this call do nothing here; the game's disconnect has no such
        // check.
        if (!f_9742_.m_129536_()) return;
        f_9743_.received.add(new ServerPlayer.Received("disconnect", reason));
        f_9742_.m_129507_(reason);
    }

    /** teleport: puts the player back at a position and rotation */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) { f_9743_.m_7678_(x, y, z, yRot, xRot); }
}
