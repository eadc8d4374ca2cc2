/*
 * Accepts a player's donation request and passes the amount and memo to DonationService. The
 * translation key the service's future yields is sent back to the player as a Result.
 */
package kr.zallenex.mod.net;

import java.util.function.Supplier;

import kr.zallenex.mod.economy.DonationService;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Player donations, handled by the donation service. */
public final class DonationPackets {
    private DonationPackets() {}

    public record Donate(long amount, String memo) {
        public void encode(FriendlyByteBuf b) {
            // The amount is written first, then the memo capped at 64, mirroring decode.
            b.m_130103_(amount);
            b.m_130072_(memo, 64);
        }

        public static Donate decode(FriendlyByteBuf b) {
            return new Donate(b.m_130258_(), b.m_130136_(64));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // A null sender ends handling with no reply.
            if (p == null) return;
            // Amount and memo go to the service exactly as received. thenAccept has no executor,
            // so the reply is sent on the thread that completes the future.
            DonationService.donate(p, amount, memo).thenAccept(k -> UtopiaNet.sendTo(p, new CashPackets.Result(k)));
        }
    }
}
