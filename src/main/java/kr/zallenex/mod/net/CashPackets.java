/*
 * Carries one player-facing outcome from server to client: a translation key plus string
 * arguments, handed to whatever screen is open. Every handler in this package that reports success
 * or refusal builds one of these, often with the key-only constructor.
 */
package kr.zallenex.mod.net;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Shared player-facing result messages. */
public final class CashPackets {
    private CashPackets() {}

    /** Result delivered to the player's open screen; key is a translation key, args its arguments. */
    public record Result(String key, List<String> args) {
        public Result(String key) {
            // The key-only form sends an empty argument list, so decode always finds a list to
            // read.
            this(key, List.of());
        }

        public void encode(FriendlyByteBuf b) {
            // The key is capped at 64 and each argument at 128. The same caps in decode keep both
            // sides aligned.
            b.m_130072_(key, 64);
            b.m_236828_(args, (out, a) -> out.m_130072_(a, 128));
        }

        public static Result decode(FriendlyByteBuf b) {
            return new Result(b.m_130136_(64), b.m_236845_(in -> in.m_130136_(128)));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // Delivery happens only on the client; if the open screen is not a DataReceiver, the
            // result is dropped.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }
}
