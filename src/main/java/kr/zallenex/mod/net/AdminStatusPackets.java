package kr.zallenex.mod.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.mod.client.ranking.ClientRanking;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;

/**
 * Syncs the list of admins (server operators) to players: each admin's online state, game mode and skin.
 * Pushed on login, logout and on every game-mode change of an admin.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AdminStatusPackets {
    private AdminStatusPackets() {}

    public record Entry(UUID uuid, String name, boolean online, String mode, String skinValue, String skinSig) {}

    /** The admin list: OP players with their skins, online ones first. */
    public record Status(List<Entry> admins) {
        public void encode(FriendlyByteBuf b) {
            b.m_236828_(admins, (bb, e) -> {
                bb.m_130077_(e.uuid());
                bb.m_130072_(e.name(), 32);
                bb.writeBoolean(e.online());
                bb.m_130072_(e.mode(), 16);
                bb.m_130072_(e.skinValue(), 32767);
                bb.m_130072_(e.skinSig(), 32767);
            });
        }

        public static Status decode(FriendlyByteBuf b) {
            return new Status(b.m_236845_(bb -> new Entry(bb.m_130259_(), bb.m_130136_(32), bb.readBoolean(),
                    bb.m_130136_(16), bb.m_130136_(32767), bb.m_130136_(32767))));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientRanking.onAdmins(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Spectator is shown as survival; no mode is shown as empty. */
    static String shown(GameType t) {
        // Spectator is reported as survival, and a null mode as "", so the client never sees
        // SPECTATOR.
        return t == null ? "" : (t == GameType.SPECTATOR ? GameType.SURVIVAL.name() : t.name());
    }

    /**
     * Builds the admin list: known players who are OPs (up to 100), with each admin's skin read from the DB in one
     * async query. {@code override}/{@code overrideMode} patch the mode of a player whose change hasn't applied yet.
     */
    static void build(UUID override, GameType overrideMode, java.util.function.Consumer<Status> then) {
        // When no server is running, nothing is built and the callback is never called.
        UtopiaServer u = UtopiaServer.running().orElse(null);
        if (u == null) return;
        net.minecraft.server.players.PlayerList list = u.server().m_6846_();
        // The OP list is taken on the calling thread, and only the skin lookup runs in the DB
        // task.
        List<PlayerInfo> admins = u.players().search("", i -> list.m_11303_(new com.mojang.authlib.GameProfile(i.uuid(), i.name())), 100);
        u.db().submit(kr.zallenex.core.player.PlayerRepository::skins).thenAcceptAsync(skins -> {
            List<Entry> out = new ArrayList<>();
            for (PlayerInfo a : admins) {
                // Online lookups and the mode read run on the server executor, after the skins
                // have loaded.
                ServerPlayer p = u.server().m_6846_().m_11259_(a.uuid());
                // Offline admins get no mode and show as "". The override replaces only the
                // changing player's mode.
                GameType mode = (p == null) ? null : (a.uuid().equals(override) ? overrideMode : p.f_8941_.m_9290_());
                // A missing skin row or a missing value or signature is sent as "", never as null.
                var s = skins.get(a.uuid());
                out.add(new Entry(a.uuid(), a.name(), p != null, p == null ? "" : shown(mode),
                        s == null || s.value() == null ? "" : s.value(),
                        s == null || s.signature() == null ? "" : s.signature()));
            }
            // List.sort is stable, so admins keep their search order within the online and offline
            // groups.
            out.sort((x, y) -> Boolean.compare(y.online(), x.online())); // online first
            then.accept(new Status(out));
        }, u.server());
    }

    /** Send the current admin status to one player (skipped if the player has disconnected meanwhile). */
    public static void sendTo(ServerPlayer p) {
        build(null, null, s -> { if (!p.m_9232_()) UtopiaNet.sendTo(p, s); });
    }

    /** Push the current admin status to every online player. */
    static void broadcast(UUID override, GameType mode) {
        // The running server is looked up again at delivery time, so a stop during the DB query
        // sends nothing.
        build(override, mode, s -> UtopiaServer.running().ifPresent(u -> {
            u.server().m_6846_().m_11314_().forEach(pl -> UtopiaNet.sendTo(pl, s));
        }));
    }

    /** A player is an admin when they are an OP. */
    private static boolean admin(ServerPlayer p) {
        return p.f_8924_.m_6846_().m_11303_(p.m_36316_());
    }

    @SubscribeEvent
    public static void onGameMode(PlayerEvent.PlayerChangeGameModeEvent e) {
        // Only OP players are tracked. Mode changes by anyone else are neither audited nor pushed.
        if (!(e.getEntity() instanceof ServerPlayer p) || !admin(p)) return;
        GameType to = e.getNewGameMode();
        GameType from = e.getCurrentGameMode();
        // Entering creative is audited and announced once the record is stored; any other change is only audited.
        UtopiaServer u = UtopiaServer.get();
        // One timestamp is shared by the audit record and the announcement.
        long now = System.currentTimeMillis();
        String name = p.m_36316_().getName();
        // Only a change into creative from another mode is announced. Creative-to-creative and
        // every other change are only audited.
        if (to == GameType.CREATIVE && from != GameType.CREATIVE) {
            u.db().submit(c -> {
                kr.zallenex.core.audit.AuditLog.record(c, now, p.m_20148_(), name, "admin.gamemode", name, from + " -> " + to);
                // The announcement is staged in the same DB task as the audit record and delivered
                // on the server executor after both are stored.
                return kr.zallenex.mod.economy.NotificationService.stageAnnouncement(c, now, "admin.creative", java.util.List.of(name));
            }).thenAcceptAsync(d -> kr.zallenex.mod.economy.NotificationService.deliver(u, d), u.server());
        } else {
            u.db().submit(c -> {
                kr.zallenex.core.audit.AuditLog.record(c, now, p.m_20148_(), name, "admin.gamemode", name, from + " -> " + to);
                return null;
            });
        }
        // The new mode is passed as an override because the player still reports the old mode
        // while this event runs.
        broadcast(p.m_20148_(), to); // push the new mode to everyone
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // An admin logging in changes everyone's list, so all players are updated. Anyone else
        // only needs their own copy.
        if (admin(p)) broadcast(null, null); else sendTo(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Non-admin logouts leave the list unchanged, so nothing is pushed.
        if (e.getEntity() instanceof ServerPlayer p && admin(p)) UtopiaServer.running().ifPresent(u -> u.onMain(() -> broadcast(null, null)));
    }
}
