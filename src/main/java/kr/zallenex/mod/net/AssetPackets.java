/*
 * Serves the asset sheet: the client sends an empty Request, the server reads the sender's figures
 * for the current world day in a database task, and it replies on the server thread with a Data
 * record that the client hands to ClientNet.
 */
package kr.zallenex.mod.net;

import java.util.function.Supplier;

import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class AssetPackets {
    private AssetPackets() {}

    /** Asset sheet, client → server: asks for the sender's asset figures (read off the main thread). */
    public record Request() {
        public void encode(FriendlyByteBuf b) {}
        public static Request decode(FriendlyByteBuf b) { return new Request(); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            // There is no OP check here; the id passed to Fees.assets comes from the sender, not
            // from the packet.
            ctx.get().setPacketHandled(true);
            if (p == null) return;
            UtopiaServer u = UtopiaServer.get();
            // The world day is read on the calling thread before the database task, so the whole
            // sheet uses one day.
            long day = Fees.worldDay();
            u.db().submit(c -> Fees.assets(c, p.m_20148_(), day))
                    .thenAcceptAsync(a -> UtopiaNet.sendTo(p, new Data(a.wallet(), a.savings(), a.loanDebt(), a.landChunks(), a.landValue())), u.server());
        }
    }

    /** Asset sheet, server → client: the headline figures (total = wallet + savings + land − debt). */
    public record Data(long wallet, long savings, long loanDebt, int landChunks, long landValue) {
        /**
         * Derived on the client rather than sent: wallet 500, savings 300, land 200 and debt 100
         * give a total of 900.
         */
        public long total() { return wallet + savings + landValue - loanDebt; }

        public void encode(FriendlyByteBuf b) {
            // landChunks is the only int and uses a different write; decode reads the fields in
            // exactly this order.
            b.writeLong(wallet); b.writeLong(savings); b.writeLong(loanDebt);
            b.m_130130_(landChunks); b.writeLong(landValue);
        }

        public static Data decode(FriendlyByteBuf b) {
            return new Data(b.readLong(), b.readLong(), b.readLong(), b.m_130242_(), b.readLong());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }
}
