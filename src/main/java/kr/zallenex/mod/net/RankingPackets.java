/*
 * Sends the leaderboard. A Request from a client makes the server compute the top LIMIT entries,
 * using the current land pricing policy and world day, and load all skins in one database task.
 * Back on the server thread, send marks each entry online or offline, attaches its skin strings,
 * and replies with Data, which the client hands to ClientRanking. The same Request also triggers
 * an admin status packet.
 */
package kr.zallenex.mod.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import kr.zallenex.core.land.LandPricing;
import kr.zallenex.core.money.Ranking;
import kr.zallenex.core.player.PlayerRepository;
import kr.zallenex.core.player.Skin;
import kr.zallenex.mod.client.ranking.ClientRanking;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.land.LandPolicy;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 랭킹 — 서버가 상위 순위를 계산해 클라이언트에 보낸다. */
public final class RankingPackets {

    /**
     * The most ranking rows computed and sent per request.
     */
    public static final int LIMIT = 100;
    private RankingPackets() {}

    /** 순위 한 줄 : 이름·온라인·Skin. */
    public record Row(UUID uuid, String name, boolean online, String skinValue, String skinSig) {}

    /** 클→서 : 랭킹 요청 — 랭킹과 관리자 상태를 보낸다. */
    public record Request() {
        public void encode(FriendlyByteBuf b) {}
        public static Request decode(FriendlyByteBuf b) { return new Request(); }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // Without a sender, neither the ranking nor the admin status is sent.
            if (p != null) { send(p); AdminStatusPackets.sendTo(p); }
        }
    }

    /** 서 : 상위 LIMIT명 랭킹을 계산해 보낸다. */
    static void send(ServerPlayer p) {
        UtopiaServer u = UtopiaServer.get();
        // The land pricing policy and the world day are read before submitting, so the database
        // task ranks with values taken on the calling thread.
        LandPricing.Policy land = LandPolicy.pricing();
        long day = Fees.worldDay();
        // Both results travel in an Object array. The casts below depend on index 0 holding the
        // ranking list and index 1 the skin map, so reordering this array breaks them.
        u.db().submit(c -> new Object[] {Ranking.top(c, LIMIT, land, day),
                        PlayerRepository.skins(c)})
                .thenAcceptAsync(r -> {
                    @SuppressWarnings("unchecked") List<Ranking.Entry> top =
                            (List<Ranking.Entry>) r[0];
                    @SuppressWarnings("unchecked") Map<UUID, Skin> skins =
                            (Map<UUID, Skin>) r[1];
                    List<Row> rows = new ArrayList<>();
                    for (Ranking.Entry e : top) {
                        Skin s = skins.get(e.uuid());
                        // Online means the server's player list has the UUID at send time. A
                        // missing skin, or a null value or signature, becomes an empty string.
                        rows.add(new Row(e.uuid(), e.name(),
                                u.server().m_6846_().m_11259_(e.uuid()) != null,
                                s == null || s.value() == null ? "" : s.value(),
                                s == null || s.signature() == null ? "" : s.signature()));
                    }
                    if (!p.m_9232_()) UtopiaNet.sendTo(p, new Data(rows));
                }, u.server());
    }

    public record Data(List<Row> rows) {
        public void encode(FriendlyByteBuf b) {
            // Row fields are written in the order decode reads them, and the 32 and 32767 length
            // limits must match on both sides.
            b.m_236828_(rows, (bb, r) -> {
                bb.m_130077_(r.uuid()); bb.m_130072_(r.name(), 32); bb.writeBoolean(r.online());
                bb.m_130072_(r.skinValue(), 32767); bb.m_130072_(r.skinSig(), 32767);
            });
        }
        public static Data decode(FriendlyByteBuf b) {
            return new Data(b.m_236845_(bb -> new Row(bb.m_130259_(), bb.m_130136_(32), bb.readBoolean(),
                    bb.m_130136_(32767), bb.m_130136_(32767))));
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // Delivery runs only on a client distribution. Elsewhere the packet is just marked
            // handled.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientRanking.onData(this));
            ctx.get().setPacketHandled(true);
        }
    }
}
