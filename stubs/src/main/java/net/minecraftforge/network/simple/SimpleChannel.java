// Stand-in for Forge SimpleChannel: only what Utopia calls.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.HandshakeHandler;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Messages by id and class. Sending encodes with the registered encoder into bytes; the other side reads the id,
 * decodes with that id's decoder and runs the handler with a {@link NetworkEvent.Context}.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted, serverAccepted;
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public ResourceLocation name() { return name; }
    public String version() { return version.get(); }
    public boolean clientAccepts(String serverVersion) { return clientAccepted.test(serverVersion); }
    public boolean serverAccepts(String clientVersion) { return serverAccepted.test(clientVersion); }

    private static final class Message<M> {
        int id; Class<M> type; NetworkDirection direction;
        BiConsumer<M, FriendlyByteBuf> encoder; Function<FriendlyByteBuf, M> decoder;
        BiConsumer<M, Supplier<NetworkEvent.Context>> handler;
        ToIntFunction<M> loginIndexGet; BiConsumer<M, Integer> loginIndexSet;
        Function<Boolean, List<Pair<String, M>>> loginPackets;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Message<M> m = new Message<>();

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            m.id = id; m.type = type; m.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> e) { m.encoder = e; return this; }
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> d) { m.decoder = d; return this; }
        public MessageBuilder<M> loginIndex(ToIntFunction<M> get, BiConsumer<M, Integer> set) { m.loginIndexGet = get; m.loginIndexSet = set; return this; }
        public MessageBuilder<M> buildLoginPacketList(Function<Boolean, List<Pair<String, M>>> list) { m.loginPackets = list; return this; }

        /** The handler runs where the message arrives, at once. */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> h) { m.handler = h; return this; }

        /** The handler is queued on the receiving side's main thread; the message counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> h) {
            m.handler = (msg, ctx) -> {
                ctx.get().enqueueWork(() -> h.accept(msg, ctx));
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            if (channel.byId.containsKey(m.id)) throw new IllegalStateException("Duplicate message id " + m.id + " on " + channel.name);
            channel.byId.put(m.id, m);
            channel.byClass.put(m.type, m);
        }
    }

    /** Client side: sends to the server as the local player. Dropped if there is no connected local player. */
    public void sendToServer(Object msg) {
        ServerPlayer sender = NetworkRegistry.localPlayer.get();
        if (sender != null && !sender.m_9232_()) deliver(msg, NetworkDirection.PLAY_TO_SERVER, sender.f_8906_.f_9742_, sender, null, 0, true);
    }

    /**
     * Server side: every target gets the bytes decoded; only the local client's copy is handled (the other players
     * have no client in this process).
     */
    public void send(PacketDistributor.PacketTarget target, Object msg) {
        ServerPlayer local = NetworkRegistry.localPlayer.get();
        for (ServerPlayer p : target.players().get()) {
            if (!p.m_9232_()) {
                // Only the local player's copy is handled; Forge instead sends the packet over
                // each target's connection to that client.
                deliver(msg, NetworkDirection.PLAY_TO_CLIENT, p.f_8906_.f_9742_, null, null, 0, p == local);
            }
        }
    }

    /** Answers a message on the connection it came in on. */
    public void reply(Object msg, NetworkEvent.Context ctx) {
        NetworkDirection back = ctx.getDirection().reply();
        deliver(msg, back, ctx.getNetworkManager(), back.toServer() ? ctx.getSender() : null, ctx.handshake(), ctx.loginIndex(), true);
    }

    /** True when the connection is open: both ends of this process have the same channels. */
    public boolean isRemotePresent(Connection connection) { return connection != null && connection.m_129536_(); }

    /** Sends this channel's login messages to a new connection's client. */
    public void sendLoginPackets(Connection connection, HandshakeHandler handshake, boolean local) {
        int index = 0;
        for (Message<?> m : byId.values()) {
            if (m.loginPackets == null) continue;
            for (Pair<String, ?> p : m.loginPackets.apply(local)) {
                index++;
                setIndex(m, p.getValue(), index);
                deliver(p.getValue(), m.direction, connection, null, handshake, index, true);
                if (!connection.m_129536_()) return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <M> void setIndex(Message<M> m, Object msg, int index) {
        if (m.loginIndexSet != null) m.loginIndexSet.accept((M) msg, index);
    }

    /** Encodes to bytes, decodes them by id on the other side and, if asked, runs the handler there. */
    @SuppressWarnings("unchecked")
    private <M> void deliver(Object msg, NetworkDirection direction, Connection connection, ServerPlayer sender,
            HandshakeHandler handshake, int loginIndex, boolean handle) {
        Message<M> m = (Message<M>) byClass.get(msg.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + msg.getClass().getName() + " on " + name);
        FriendlyByteBuf out = new FriendlyByteBuf();
        out.m_130130_(m.id);
        m.encoder.accept((M) msg, out);
        // The bytes are decoded at once in this process, unlike Forge, which writes them to the
        // connection for the remote side to read and decode.
        FriendlyByteBuf in = FriendlyByteBuf.of(out.toBytes());
        Message<Object> r = (Message<Object>) byId.get(in.m_130242_());
        Object decoded = r.decoder.apply(in);
        if (!handle || direction.toServer() && connection.isReadOnly()) return;
        if (r.loginIndexSet != null && loginIndex > 0) r.loginIndexSet.accept(decoded, loginIndex);
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, connection, sender, handshake, loginIndex);
        r.handler.accept(decoded, () -> ctx);
    }
}
