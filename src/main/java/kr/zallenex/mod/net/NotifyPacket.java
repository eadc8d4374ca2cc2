/*
 * Carries one notification from server to client. Kind, argument strings, unread count and time
 * are written in that order and read back in the same order. On the client, the packet goes to
 * ClientNotifications.onNotify.
 */
package kr.zallenex.mod.net;

import java.util.List;
import java.util.function.Supplier;

import kr.zallenex.mod.client.notify.ClientNotifications;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C — 알림 도착. 종류 · 인자 · 현재 안읽음 수 · 시각을 클라에 전달한다.
 */
public record NotifyPacket(String kind, List<String> args, int unread, long at) {

    /**
     * Shared by encode and decode, so both sides use the same bound for each argument string.
     */
    public static final int MAX_ARG_LENGTH = 256;

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(kind, 64);
        buf.m_236828_(args, (b, s) -> b.m_130072_(s, MAX_ARG_LENGTH));
        buf.m_130130_(unread);
        buf.writeLong(at);
    }

    public static NotifyPacket decode(FriendlyByteBuf buf) {
        return new NotifyPacket(
                buf.m_130136_(64),
                buf.m_236845_(b -> b.m_130136_(MAX_ARG_LENGTH)),
                buf.m_130242_(),
                buf.readLong());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The inner supplier runs only on the client distribution, so a dedicated server never
        // loads ClientNotifications.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNotifications.onNotify(this));
        ctx.get().setPacketHandled(true);
    }
}
