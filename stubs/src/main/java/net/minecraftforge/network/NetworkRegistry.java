// Stand-in for Forge NetworkRegistry: only what Utopia calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The channels, and the host's wiring of the one local client (set by the client side / launcher):
 * {@link #clientExecutor} runs work on the client's main thread, {@link #localPlayer} is the server-side player
 * whose client is the local one (the sender of client packets and the only receiver that handles server packets).
 */
public class NetworkRegistry {
    public static final String ACCEPTVANILLA = "ALLOWVANILLA";
    public static final String ABSENT = "ABSENT";

    public static Executor clientExecutor = Runnable::run;
    public static Supplier<ServerPlayer> localPlayer = () -> null;

    static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
            Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        SimpleChannel c = new SimpleChannel(name, version, clientAccepted, serverAccepted);
        // Forge refuses a second channel with the same name, but this list accepts duplicates.
        CHANNELS.add(c);
        return c;
    }

    /**
     * The login phase of a new connection: each side checks the other's channel versions, then every channel's
     * login messages go to the client and its replies come back, all through bytes. Returns false if the
     * connection was refused (its disconnect reason says why).
     */
    public static boolean login(Connection connection, boolean local) {
        HandshakeHandler handshake = new HandshakeHandler(connection);
        for (SimpleChannel c : CHANNELS) {
            String v = c.version();
            // Both predicates see this channel's own version, while Forge tests each against the
            // version the other side reported.
            if (!c.clientAccepts(v) || !c.serverAccepts(v)) {
                connection.m_129507_(Component.m_237113_("Channel " + c.name() + " version mismatch"));
                return false;
            }
        }
        for (SimpleChannel c : CHANNELS) {
            c.sendLoginPackets(connection, handshake, local);
            if (!connection.m_129536_()) return false;
        }
        return connection.m_129536_();
    }
}
