package kr.zallenex.mod.net;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import kr.zallenex.core.notify.Notification;
import kr.zallenex.core.notify.Notifications;
import kr.zallenex.mod.client.notify.ClientNotifications;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 페이지 단위 알림 동기화. core 의 {@link Notifications} 를 직접 호출.
 *
 * <p>클라 → 서버 ({@link Request}): page index + size. 서버는 해당 페이지를 조회하고
 * 이 플레이어의 알림을 모두 {@code read=true} 로 표시한다.
 *
 * <p>서버 → 클라 ({@link Data}): 페이지 번호 + 다음 페이지 존재 여부 + 그 페이지의 알림.
 * 클라가 받는 즉시 자기 안읽음 카운터를 0 으로 set — server 측 처리와 일치.
 */
public final class NotificationPackets {

    /** 한 페이지에 보낼 행 수. */
    public static final int PAGE_SIZE = 8;

    private NotificationPackets() {}

    // ---------- C2S : 페이지 요청 ----------

    public record Request(int page, int size) {
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(page);
            buf.m_130130_(size);
        }
        public static Request decode(FriendlyByteBuf buf) {
            // Client values are clamped here, so the handler always sees page ≥ 0 and size 1 to
            // 20. For example, size 50 becomes 20 and size 0 becomes 1.
            return new Request(Math.max(0, buf.m_130242_()), Math.max(1, Math.min(20, buf.m_130242_())));
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (player == null) return;
            UtopiaServer u = UtopiaServer.get();
            UUID me = player.m_20148_();
            // Fetching one extra row shows whether a next page exists. With page 2 and size 8, the
            // offset is 16 and up to 9 rows come back. Nine rows means hasNext is true, and only 8
            // are sent.
            u.db().submit(c -> {
                // size+1 행을 당겨서 다음 페이지 존재 여부 판단. 이어서 이 플레이어의
                // 알림을 모두 read=true 로 표시한다.
                List<Notification> list = Notifications.range(c, me, page * size, size + 1);
                // This marks every notification of the player read, not just this page. It happens
                // on every page request.
                Notifications.markAllRead(c, me);
                return list;
            }).thenAcceptAsync(list -> UtopiaNet.sendTo(player,
                    new Data(page, list.size() > size, list.subList(0, Math.min(size, list.size())))), u.server());
        }
    }

    // ---------- S2C : 페이지 응답 ----------

    public record Data(int page, boolean hasNext, List<Notification> items) {
        /**
         * Per-item order is at, kind, args, read. decode reads in that order with the same limits
         * of 64 and 256.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(page);
            buf.writeBoolean(hasNext);
            buf.m_236828_(items, (b, n) -> {
                b.writeLong(n.at());
                b.m_130072_(n.kind(), 64);
                b.m_236828_(n.args(), (x, s) -> x.m_130072_(s, 256));
                b.writeBoolean(n.read());
            });
        }
        public static Data decode(FriendlyByteBuf buf) {
            // The id is not sent, so every received Notification has id 0.
            return new Data(buf.m_130242_(), buf.readBoolean(),
                    buf.m_236845_(b -> new Notification(0, b.readLong(), b.m_130136_(64),
                            b.m_236845_(s -> s.m_130136_(256)), b.readBoolean())));
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The counter is reset only on the client, to match the server's markAllRead.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // 페이지 도착 = 모두 read 됨 → 클라 카운터 0.
                ClientNotifications.setUnread(0);
                ClientNet.deliver(this);
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
