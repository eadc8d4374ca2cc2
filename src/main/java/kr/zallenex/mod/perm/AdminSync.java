package kr.zallenex.mod.perm;

import kr.zallenex.core.player.Role;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.net.SyncRolePacket;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PermissionsChangedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 네이티브 OP ⟶ DB 역할(ADMIN/USER) 동기화.
 *
 *  - 판정 기준 = isOp(네이티브 OP). DB 역할과 다르면 role 을 맞추고 감사 로그를 남긴다.
 *  - 적용 경로 2개: (1) PermissionsChangedEvent — 권한 변경 즉시. (2) ServerStartedEvent — 기동 시 전체 플레이어 일괄 재조정.
 *  - DB 쓰기는 백그라운드에서 하고, 결과는 서버 스레드에서 UtopiaServer.players() 에 반영한다.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AdminSync {

    private AdminSync() {
    }

    /** 현재 네이티브 OP 여부(서버 스레드). */
    public static boolean isOp(ServerPlayer p) {
        return p.f_8924_.m_6846_().m_11303_(p.m_36316_());
    }

    /**
     * OP 상태와 DB 역할이 다르면 맞춘다 — 쓰기 본체. 백그라운드 러너에서 호출. 변경 없으면 {@code info} 그대로 반환.
     *
     * @param op 네이티브 OP 여부(서버 스레드에서 {@link #isOp} 로 읽어 캡처한 값을 넘긴다).
     */
    public static kr.zallenex.core.player.PlayerInfo reconcile(java.sql.Connection c,
            kr.zallenex.core.player.PlayerInfo info, boolean op, long now) throws java.sql.SQLException {
        Role want = op ? Role.ADMIN : Role.USER;
        // If setRole returns false, the unchanged info is returned and no audit entry is written.
        if (info.role() == want || !kr.zallenex.core.player.PlayerRepository.setRole(c, info.uuid(), want)) {
            return info;
        }
        kr.zallenex.core.audit.AuditLog.record(c, now, null, "server", op ? "role.grant" : "role.revoke",
                info.uuid().toString(), info.name() + " (OP 동기화)");
        return new kr.zallenex.core.player.PlayerInfo(
                info.uuid(), info.name(), want, info.firstSeen(), info.lastSeen());
    }

    /** 플레이어 1명의 OP⟷역할을 일치시킨다. 이미 일치면 DB 쓰기 없음. 서버 스레드. */
    public static void sync(ServerPlayer p) {
        UtopiaServer u = UtopiaServer.running().orElse(null);
        if (u == null) {
            return;
        }
        // Read here on the server thread; the background job only sees this captured value.
        boolean op = isOp(p);
        // 클라이언트에 현재 OP 여부를 알린다.
        UtopiaNet.sendTo(p, new SyncRolePacket(op));
        u.players().byUuid(p.m_20148_()).ifPresent(info -> {
            // 이미 일치하면 DB 쓰기 생략.
            if ((info.role() == Role.ADMIN) == op) {
                return;
            }
            long now = System.currentTimeMillis();
            u.db().submit(c -> reconcile(c, info, op, now)).thenAcceptAsync(updated -> {
                // The cache is updated on the server thread after the write, possibly with
                // unchanged info when setRole failed.
                u.players().put(updated);
                Utopia.LOG.info("[Utopia] OP 동기화: {} -> {}", updated.name(), updated.role());
            }, u.server());
        });
    }

    /** 기동 시 전체 플레이어의 OP⟷역할을 일괄 재조정한다. */
    @SubscribeEvent
    public static void onStarted(net.minecraftforge.event.server.ServerStartedEvent e) {
        UtopiaServer u = UtopiaServer.running().orElse(null);
        if (u == null) {
            return;
        }
        var playerList = e.getServer().m_6846_();
        long now = System.currentTimeMillis();
        // 역할이 다른 플레이어마다 따로 DB 작업을 제출한다.
        for (var info : u.players().search("", i -> true, 100_000)) {
            // The profile is built from stored uuid and name, so offline players are checked
            // against the OP list too.
            boolean op = playerList.m_11303_(new com.mojang.authlib.GameProfile(info.uuid(), info.name()));
            if ((info.role() == Role.ADMIN) == op) {
                continue;
            }
            u.db().submit(c -> reconcile(c, info, op, now)).thenAcceptAsync(updated -> {
                u.players().put(updated);
                Utopia.LOG.info("[Utopia] OP 동기화(시작): {} -> {}", updated.name(), updated.role());
            }, u.server());
        }
    }

    @SubscribeEvent
    public static void onPermissionsChanged(PermissionsChangedEvent e) {
        // 동기화는 서버 스레드에서 실행한다. 이벤트는 OP 목록이 바뀌기 전에 오므로 다음 틱으로 미룬다.
        if (e.getEntity() instanceof ServerPlayer p) {
            p.f_8924_.m_6937_(new TickTask(p.f_8924_.m_129921_(), () -> sync(p)));
        }
    }
}
