/*
 * Carries one wallet balance from the server to the client as a single long. On the client, handle
 * stores the value in ClientState.
 */
package kr.zallenex.mod.net;

import java.util.function.Supplier;

import kr.zallenex.mod.client.ClientState;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C — 서버가 계산한 지갑 잔액. 클라는 받은 값을 그대로 들고 있는다. */
public record SyncBalancePacket(long balance) {

    /**
     * Writes exactly eight bytes, which decode reads back in the same order.
     */
    public void encode(FriendlyByteBuf buf) { buf.writeLong(balance); }

    public static SyncBalancePacket decode(FriendlyByteBuf buf) { return new SyncBalancePacket(buf.readLong()); }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Only the client keeps the value; a dedicated server just marks the packet handled.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientState.setBalance(balance));
        ctx.get().setPacketHandled(true);
    }
}
