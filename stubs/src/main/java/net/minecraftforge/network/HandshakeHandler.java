// Stand-in for Forge HandshakeHandler: only what Utopia calls.
package net.minecraftforge.network;

import java.util.function.BiConsumer;
import java.util.function.Supplier;
import net.minecraft.network.Connection;

/** The login exchange of one connection. */
public class HandshakeHandler {
    private final Connection connection;

    HandshakeHandler(Connection connection) { this.connection = connection; }

    public Connection connection() { return connection; }

    /** A login reply handler that also gets this connection's handshake. */
    @FunctionalInterface
    public interface Step<M> {
        void accept(HandshakeHandler handler, M msg, Supplier<NetworkEvent.Context> ctx);
    }

    /** Wraps a handler so that it is given the connection's handshake first. */
    public static <M> BiConsumer<M, Supplier<NetworkEvent.Context>> indexFirst(Step<M> next) {
        return (msg, ctx) -> next.accept(ctx.get().handshake(), msg, ctx);
    }
}
