/*
 * Reacts to completed money moves on the Forge bus by pushing new balances to whichever parties
 * are online and storing a notification for the side the reason concerns. The refresh path rereads
 * a balance in a database task, then returns to the server executor and reaches the same sync
 * step, which skips null UUIDs and offline players.
 */
package kr.zallenex.mod.economy;

import java.util.List;
import java.util.UUID;

import kr.zallenex.core.money.Accounts;
import kr.zallenex.mod.net.SyncBalancePacket;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 경제 이벤트 수신 — 잔액 동기화 + 수신자 알림 팬아웃. */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EconomyEvents {
    private EconomyEvents() {}

    @SubscribeEvent
    public static void onTransfer(MoneyTransferredEvent e) {
        MinecraftServer server = UtopiaServer.get().server();
        sync(server, e.from, e.fromBalance);
        sync(server, e.to, e.toBalance);
        // 송금은 수신자, 관리자 지급은 대상, 관리자 회수는 회수당한 쪽에 알린다.
        String amount = String.valueOf(e.amount);
        String memo = e.memo == null ? "" : e.memo;
        switch (e.reason) {
            case "transfer" -> NotificationService.notify(e.to,
                    "money.received", List.of(e.fromName, amount, memo));
            case "admin.give" -> NotificationService.notify(e.to,
                    "money.admin_give", List.of(amount, memo));
            case "admin.take" -> NotificationService.notify(e.from,
                    "money.admin_take", List.of(amount, memo));
            default -> {}
        }
    }

    /** 온라인 플레이어의 잔액을 비동기로 다시 읽어 동기화한다. */
    public static void refresh(UUID player) {
        UtopiaServer u = UtopiaServer.get();
        // Checking online status first avoids a database round trip; sync checks again because the
        // player can leave before the read completes.
        if (player == null || u.server().m_6846_().m_11259_(player) == null) return;
        u.db().submit(c -> Accounts.balance(c, Accounts.playerAccount(c, player, System.currentTimeMillis())))
                .thenAcceptAsync(b -> sync(u.server(), player, b), u.server());
    }

    private static void sync(MinecraftServer server, UUID player, long balance) {
        // Treasury sides of admin moves arrive as null UUIDs and are skipped here.
        if (player == null) return;
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null) UtopiaNet.sendTo(online, new SyncBalancePacket(balance));
    }
}
