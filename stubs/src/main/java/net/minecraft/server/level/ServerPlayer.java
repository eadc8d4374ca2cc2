// Stand-in for Minecraft ServerPlayer: only what Utopia calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.NetworkRegistry;

/**
 * A connected player on the server. What reaches the player (chat, action bar, titles, tab list, kick reason)
 * is kept in {@link #received} for the launcher to print.
 */
public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    /** gameMode */
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    /** What the player was shown, oldest first: kind is chat, actionbar, title, subtitle, tab_header, tab_footer or disconnect. */
    public final List<Received> received = new ArrayList<>();
    /** Asked on a game mode change (Forge's event): the mode to use, or null to keep the current one. */
    public static BiFunction<ServerPlayer, GameType, GameType> gameModeCheck = (p, to) -> to;
    private final ServerStatsCounter stats;
    private boolean disconnected;

    public record Received(String kind, Component text) { }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0F, profile);
        this.f_8924_ = server;
        this.stats = new ServerStatsCounter(server.worldDir().resolve("stats").resolve(profile.getId() + ".json"));
    }

    /** Links the player to its connection; game packets sent on it land in {@link #received}. */
    public void connect(Connection connection) {
        f_8906_ = new ServerGamePacketListenerImpl(connection, this);
        connection.setReceiver(this::receive);
    }

    private void receive(Packet<?> packet) {
        if (packet instanceof ClientboundSetTitleTextPacket t) received.add(new Received("title", t.text()));
        else if (packet instanceof ClientboundSetSubtitleTextPacket t) received.add(new Received("subtitle", t.text()));
        else if (packet instanceof ClientboundTabListPacket t) {
            received.add(new Received("tab_header", t.header()));
            received.add(new Received("tab_footer", t.footer()));
        }
    }

    /** getStats */
    public ServerStatsCounter m_8951_() { return stats; }

    /** One tick between the server's player tick events; counts play time. */
    @Override public void tick() {
        f_8924_.playerTickEvents.accept(this, true);
        super.tick();
        stats.increment(Stats.f_12988_.m_12902_(Stats.f_144255_), 1);
        f_8924_.playerTickEvents.accept(this, false);
    }

    /** hasDisconnected: logged out or kicked */
    public boolean m_9232_() { return disconnected || f_8906_ == null || !f_8906_.f_9742_.m_129536_(); }
    public void markRemoved() { disconnected = true; }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /** sendSystemMessage: a chat line */
    @Override public void m_213846_(Component message) { received.add(new Received("chat", message)); }

    /** displayClientMessage: chat, or the action bar when overlay */
    @Override public void m_5661_(Component message, boolean overlay) { received.add(new Received(overlay ? "actionbar" : "chat", message)); }

    /** isSpectator */
    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }
    /** isCreative */
    public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    /** setGameMode: false when refused or unchanged */
    public boolean m_143403_(GameType mode) {
        GameType to = gameModeCheck.apply(this, mode);
        // Only the stored mode changes in this stub; the game's setGameMode also tells the client
        // and updates the player's abilities.
        return to != null && f_8941_.m_143473_(to);
    }

    /** createCommandSourceStack: this player, at their op level */
    public CommandSourceStack m_20203_() {
        String name = m_36316_().getName();
        return new CommandSourceStack(this::m_213846_, m_20182_(), new Vec2(m_146909_(), m_146908_()), m_284548_(),
                f_8924_.m_129944_(m_36316_()), name, Component.m_237113_(name), f_8924_, this);
    }

    /** teleportTo another level, with rotation */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != m_9236_()) {
            if (m_9236_() != null) m_9236_().removeEntity(this);
            level.m_7967_(this);
        }
        m_7678_(x, y, z, yRot, xRot);
    }

    /** closeContainer: the menu closes here and on the local client's screen */
    @Override public void m_6915_() {
        m_9230_();
        if (this == NetworkRegistry.localPlayer.get() && NetworkHooks.clientClose != null) NetworkRegistry.clientExecutor.execute(NetworkHooks.clientClose);
    }

    /** doCloseContainer: the server side only (the client already closed its screen) */
    public void m_9230_() { super.m_6915_(); }

    @Override public String toString() { return "ServerPlayer[" + m_36316_().getName() + "]"; }
}
