// Stand-in for Forge NetworkEvent: only what Utopia calls.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    /** What a message handler gets: the direction, the connection and, going to the server, the sending player. */
    public static class Context {
        private final NetworkDirection direction;
        private final Connection connection;
        private final ServerPlayer sender;
        private final HandshakeHandler handshake;
        private final int loginIndex;
        private boolean handled;

        public Context(NetworkDirection direction, Connection connection, ServerPlayer sender, HandshakeHandler handshake, int loginIndex) {
            this.direction = direction;
            this.connection = connection;
            this.sender = sender;
            this.handshake = handshake;
            this.loginIndex = loginIndex;
        }

        public NetworkDirection getDirection() { return direction; }
        public Connection getNetworkManager() { return connection; }
        /** The player who sent a client-to-server play message; null otherwise. */
        public ServerPlayer getSender() { return sender; }
        public HandshakeHandler handshake() { return handshake; }
        public int loginIndex() { return loginIndex; }
        public void setPacketHandled(boolean handled) { this.handled = handled; }
        public boolean getPacketHandled() { return handled; }

        /** Queues the work on the receiving side's main thread: the sender's server, or the client's executor. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            // Unlike Forge, which runs the work at once when it is already on the receiving
            // thread, this always hands it to the executor, and server-bound work without a sender
            // uses the client executor.
            Executor ex = direction.toServer() && sender != null ? sender.f_8924_::m_6937_ : NetworkRegistry.clientExecutor;
            return CompletableFuture.runAsync(work, ex);
        }
    }
}
