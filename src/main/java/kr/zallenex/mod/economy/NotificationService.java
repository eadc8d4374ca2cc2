package kr.zallenex.mod.economy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.zallenex.core.notify.Notifications;
import kr.zallenex.core.player.PlayerRepository;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.net.NotifyPacket;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.server.level.ServerPlayer;

/**
 * 오프라인 가능 알림 — 저장 먼저, 전달 나중.
 * 영속 행을 먼저 쓴 뒤, 온라인일 때만 서버 스레드에서 패킷을 쏜다.
 */
public final class NotificationService {
    private NotificationService() {}

    /** 커밋 뒤 전달할 알림 — 대상 UUID 와 패킷. */
    public record Delivery(UUID player, NotifyPacket packet) {}

    /** 알림을 저장하고, 대상이 온라인이면 서버 스레드에서 전달한다. */
    public static void notify(UUID player, String kind, List<String> args) {
        UtopiaServer u = UtopiaServer.get();
        long now = System.currentTimeMillis();
        // The row and the unread count are written and read in one db task, and the packet goes
        // out on the server thread only after that returns. On a storage failure it is logged and
        // nothing is sent.
        u.db().submit(c -> stage(c, player, now, kind, args))
                .thenAcceptAsync(delivery -> deliver(u, delivery), u.server()).exceptionally(e -> {
                    Utopia.LOG.error("[Utopia] 알림 저장 실패: {} {}", player, kind, e);
                    return null;
                });
    }

    /**
     * 호출자의 트랜잭션 안에서 알림 행을 쓰고 미읽음 수를 센다.
     * 패킷은 커밋 뒤 {@link #deliver}로 보낸다.
     */
    public static Delivery stage(Connection connection, UUID player, long at, String kind, List<String> args)
            throws SQLException {
        Notifications.add(connection, player, at, kind, args);
        // The count includes the row just added.
        int unread = Notifications.unreadCount(connection, player);
        // List.copyOf keeps later changes by the caller out of the packet and throws on null
        // elements.
        return new Delivery(player, new NotifyPacket(kind, List.copyOf(args), unread, at));
    }

    /** 대상이 지금 접속해 있으면 전달한다. */
    public static void deliver(UtopiaServer u, Delivery delivery) {
        ServerPlayer online = u.server().m_6846_().m_11259_(delivery.player());
        if (online != null) UtopiaNet.sendTo(online, delivery.packet());
    }

    /** 모든 플레이어에게 같은 알림 행을 쓴다 — 호출자의 트랜잭션 안에서, 패킷은 커밋 뒤 전달한다. */
    public static List<Delivery> stageAnnouncement(Connection connection, long at, String kind, List<String> args)
            throws SQLException {
        var out = new ArrayList<Delivery>();
        // One row per stored player, online or not, and each gets its own unread count.
        for (var player : PlayerRepository.findAll(connection))
            out.add(stage(connection, player.uuid(), at, kind, args));
        return out;
    }

    /**
     * Sends each delivery in order, skipping players the lookup does not find.
     */
    public static void deliver(UtopiaServer u, List<Delivery> deliveries) {
        for (var delivery : deliveries) deliver(u, delivery);
    }

    /** 저장 없이 패킷만 보낸다. 서버 스레드에서 호출. */
    public static void push(ServerPlayer player, String kind, List<String> args, int unread) {
        // args go into the packet without the copy stage makes.
        UtopiaNet.sendTo(player, new NotifyPacket(kind, args, unread, System.currentTimeMillis()));
    }
}
