/*
 * Carries player-to-player trade traffic. Request and Update go from client to server and hand off
 * to TradeService, and State comes back to mirror the trade UI. Request resolves the target from
 * its UUID and replies with a CashPackets.Result holding either the offline key or the key
 * returned by TradeService.request. Update applies only when TradeService.of finds a session for
 * the sender. State shifts its countdown by one on the wire so that -1 can be sent.
 */
package kr.zallenex.mod.net;

import java.util.UUID;
import java.util.function.Supplier;

import kr.zallenex.mod.trade.TradeService;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class TradePackets {
    private TradePackets() {}

    /** 클라 → 서버: 다른 플레이어에게 거래를 신청한다. */
    public record Request(UUID target) {
        public void encode(FriendlyByteBuf b) { b.m_130077_(this.target); }
        public static Request decode(FriendlyByteBuf b) { return new Request(b.m_130259_()); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p == null) return;
            // A null result means the target can't be resolved, and the requester gets
            // utopia.trade.offline instead.
            ServerPlayer t = p.m_20194_().m_6846_().m_11259_(this.target);
            UtopiaNet.sendTo(p, new CashPackets.Result(
                    t == null ? "utopia.trade.offline" : TradeService.request(p, t)));
        }
    }

    /** 클라 → 서버: 내 금화 제안. */
    public record Update(long money) {
        public void encode(FriendlyByteBuf b) { b.writeLong(this.money); }
        public static Update decode(FriendlyByteBuf b) { return new Update(b.readLong()); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // Without a session the update is dropped, and no reply is sent from here in either
            // case.
            if (p != null) TradeService.of(p).ifPresent(s -> TradeService.update(s, p, this.money));
        }
    }

    /** 서버 → 클라: UI 미러. countdown이 -1이면 카운트다운 해제. */
    public record State(long myMoney, long theirMoney, boolean myReady, boolean theirReady,
                        int countdown, boolean settling) {
        public void encode(FriendlyByteBuf b) {
            b.writeLong(this.myMoney);
            b.writeLong(this.theirMoney);
            b.writeBoolean(this.myReady);
            b.writeBoolean(this.theirReady);
            // Example: countdown 5 goes on the wire as 6, and -1 goes as 0.
            b.m_130130_(this.countdown + 1);   // varint — -1(해제) 보호
            b.writeBoolean(this.settling);
        }

        public static State decode(FriendlyByteBuf b) {
            // The fields are read in encode order, and the countdown has 1 subtracted to undo the
            // shift in encode.
            return new State(b.readLong(), b.readLong(), b.readBoolean(), b.readBoolean(),
                    b.m_130242_() - 1, b.readBoolean());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }
}
