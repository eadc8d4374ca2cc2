/*
 * Carries the admin flag from the server to the client as one boolean. handle stores it in
 * ClientState, and only on the client.
 */
package kr.zallenex.mod.net;

import java.util.function.Supplier;

import kr.zallenex.mod.client.ClientState;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C — 관리자 여부(OP). 접속 시와 OP 변경 시 보낸다. */
public record SyncRolePacket(boolean admin) {

    /**
     * Writes a single boolean, which decode reads back as the only field.
     */
    public void encode(FriendlyByteBuf buf) { buf.writeBoolean(admin); }

    public static SyncRolePacket decode(FriendlyByteBuf buf) { return new SyncRolePacket(buf.readBoolean()); }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The server's value is the only truth; the client never decides admin status itself.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientState.setAdmin(admin));
        // The packet is marked handled on either side, including when nothing was stored.
        ctx.get().setPacketHandled(true);
    }
}
