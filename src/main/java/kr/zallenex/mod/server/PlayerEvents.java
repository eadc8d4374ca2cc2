/*
 * Handles player login. The login thread reads UUID, name, time and op status, and a database task
 * either finds an active invite or registers the player and reconciles their role with op status.
 * The result is then handled on the main thread: an invite enters the pending flow, while a
 * registered PlayerInfo is cached and passed to onRegistered. onRegistered queues economy
 * activity, sends the role packet and runs economy join. Errors in either database task are logged
 * and not rethrown.
 */
package kr.zallenex.mod.server;

import java.util.Optional;
import java.util.UUID;

import kr.zallenex.core.invite.Invite;
import kr.zallenex.core.invite.Invites;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.player.PlayerRepository;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.invite.PendingPlayers;
import kr.zallenex.mod.perm.AdminSync;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 플레이어 입장 시 등록/동기화와 입장 후 알림을 담당한다(FORGE 버스). */

@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerEvents {

    private PlayerEvents() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UtopiaServer u = UtopiaServer.get();
        UUID uuid = player.m_20148_();
        String name = player.m_36316_().getName();
        long now = System.currentTimeMillis();
        boolean op = AdminSync.isOp(player); // op 여부는 DB 작업 전에 여기서 읽어 둔다

        // The task returns either an Invite or a PlayerInfo, and the main-thread step tells them
        // apart by type.
        u.db().submit(c -> {
            Optional<Invite> invite = Invites.activeFor(c, uuid, now);
            if (invite.isPresent()) {
                return invite.get();
            }
            // 초대 대기 중이 아니면 등록하고 op 여부에 맞춰 역할을 맞춘다
            return AdminSync.reconcile(c, PlayerRepository.upsertOnJoin(c, uuid, name, now), op, now);
        }).thenAccept(r -> u.onMain(() -> {
            if (r instanceof Invite inv) {
                PendingPlayers.enter(player, inv);
                return;
            }
            // The cast relies on the task returning only those two types.
            PlayerInfo info = (PlayerInfo) r;
            u.players().put(info);
            onRegistered(player, info);
        })).exceptionally(err -> {
            Utopia.LOG.error("[Utopia] 플레이어 등록 실패: {}", name, err);
            return null;
        });
    }

    /** 등록 직후 역할 동기화와 경제 입장 처리를 한다. */
    public static void onRegistered(ServerPlayer player, PlayerInfo info) {
        Utopia.LOG.info("[Utopia] 플레이어 등록: {} ({})", info.name(), info.role());
        long now = System.currentTimeMillis();
        // The activity record is queued and not awaited, so the role packet and economy join below
        // can run before it is written.
        UtopiaServer.get().db().submit(c -> {
            // 경제 활동 등록
            kr.zallenex.core.market.PurchaseIndex.activity(c, info.uuid(), now);
            return null;
        }).exceptionally(err -> {
            Utopia.LOG.error("[Utopia] 경제 활동 등록 실패: {}", info.name(), err);
            return null;
        });
        // Op status is read again here instead of reusing the value read at login.
        kr.zallenex.mod.net.UtopiaNet.sendTo(player, new kr.zallenex.mod.net.SyncRolePacket(AdminSync.isOp(player)));
        kr.zallenex.mod.economy.EconomyJoin.onJoin(player, info);
    }
}
