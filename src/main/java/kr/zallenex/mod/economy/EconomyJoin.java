/*
 * Runs the join-time economy work as one database task and then reports the results to the player
 * on the server executor. The UUID, skin, timestamp, world day and treasury policy are read up
 * front on the calling thread. The task returns a JoinData record, so the second stage needs no
 * database access. An exception from either stage ends in a single error log.
 */
package kr.zallenex.mod.economy;

import java.util.List;
import java.util.UUID;

import kr.zallenex.core.db.Kv;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.market.Newbies;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.core.money.Treasury;
import kr.zallenex.core.notify.Notifications;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.player.PlayerRepository;
import kr.zallenex.core.player.Role;
import kr.zallenex.core.player.Skin;
import kr.zallenex.core.time.WorldTime;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.cash.WelcomeKit;
import kr.zallenex.mod.command.Msg;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.net.SyncBalancePacket;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.server.WorldClock;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * 접속 경제 처리 — 계정 확보, 스킨 기록, 첫 접속 환영금 지급, 미읽음 요약, 잔액 조회를
 * DB 스레드에서 한 번에 처리하고, 결과는 서버 스레드에서 플레이어에게 보낸다.
 */
public final class EconomyJoin {
    private EconomyJoin() {}

    /**
     * DB 스레드에서 모은 접속 처리 결과.
     *
     * @param welcomed 이번 접속에서 첫 접속 환영 처리를 했는가
     */
    private record JoinData(
            long balance, int unread, int moneyCount, long moneySum, long integrity,
            boolean welcomed, long welcomeMoney) {}

    public static void onJoin(ServerPlayer player, PlayerInfo info) {
        UtopiaServer u = UtopiaServer.get();
        UUID uuid = player.m_20148_();
        // 접속 프로필의 textures 속성 — 없으면 null.
        Skin skin = player.m_36316_().getProperties().get("textures").stream().findFirst()
                .map(p -> new Skin(p.getValue(), p.getSignature())).orElse(null);
        long now = System.currentTimeMillis();
        // The world day comes from the server clock here and is later passed to Newbies.start.
        long worldDay = WorldTime.day(WorldClock.now(u.server()));
        Treasury.Policy treasury = TreasuryPolicy.get();
        u.db().submit(c -> {
            long account = Accounts.playerAccount(c, uuid, now);
            PlayerRepository.updateSkin(c, uuid, skin);
            var pending = Notifications.unread(c, uuid);
            int moneyCount = 0; long moneySum = 0;
            for (var n : pending) {
                // Only money.received rows count toward the money summary, and their second
                // argument is the raw amount string written by EconomyEvents. For example, two
                // rows with 1000 and 250 give moneyCount 2 and moneySum 1250. The size check skips
                // rows that lack that argument.
                if ("money.received".equals(n.kind()) && n.args().size() > 1) {
                    moneyCount++;
                    moneySum += Long.parseLong(n.args().get(1));
                }
            }
            // The ledger integrity sum is computed only for admins; everyone else gets 0, which
            // the second stage treats as nothing to report.
            long integrity = info.role() == Role.ADMIN ? Ledger.integritySum(c) : 0;
            // 첫 접속 환영 처리 — 플레이어당 한 번만.
            var welcomed = false; long money = 0;
            // The Kv entry holds the welcome time in epoch milliseconds, so 0, the default when
            // the entry is absent, means the player was never welcomed.
            if (Kv.getLong(c, "welcome:" + uuid, 0L) == 0L) {
                money = Newbies.welcomeMoney(c, UtopiaConfig.SERVER.welcomeMoney.get());
                Newbies.start(c, uuid, worldDay);
                // A computed welcome amount of 0 skips the payout, but the marker below is still
                // written, so that player is not retried on later joins.
                if (money > 0) {
                    long to = account, amount = money;
                    Tx.run(c, () -> Treasury.payOut(c, to, amount, "welcome", null, null, now, treasury));
                }
                Kv.setLong(c, "welcome:" + uuid, now); // 지급액이 0원이어도 표시한다
                welcomed = true;
            }
            // The balance is read after any welcome payout, so the synced value already includes
            // it.
            return new JoinData(Accounts.balance(c, account),
                    pending.size(), moneyCount, moneySum, integrity, welcomed, money);
        }).thenAcceptAsync(d -> {
            // When this check is false nothing below is sent, though the database work, including
            // any welcome payout, has already run.
            if (!player.f_8906_.m_6198_()) return;
            UtopiaNet.sendTo(player, new SyncBalancePacket(d.balance));
            if (d.welcomed) {
                // 인벤토리가 가득 차 있으면 바닥에 떨군다.
                ItemStack book = WelcomeKit.book();
                if (!player.m_150109_().m_36054_(book)) player.m_36176_(book, false);
                player.m_213846_(Msg.line("utopia.welcome.chat", ChatFormatting.GOLD, MoneyText.grouped(d.welcomeMoney)));
                if (UtopiaConfig.SERVER.newbieDays.get() > 0) {
                    player.m_213846_(Msg.line("utopia.welcome.newbie", ChatFormatting.AQUA,
                            String.valueOf(UtopiaConfig.SERVER.newbieDays.get()),
                            MoneyText.grouped(UtopiaConfig.SERVER.newbieDailyDiscount.get())));
                }
            }
            // The summary is pushed without being stored and carries the unread count read at join
            // time.
            if (d.unread > 0) NotificationService.push(player, "away.summary",
                    List.of(String.valueOf(d.unread), String.valueOf(d.moneyCount), String.valueOf(d.moneySum)), d.unread);
            if (d.integrity != 0) player.m_213846_(
                    Msg.line("utopia.admin.integrity", ChatFormatting.RED, d.integrity));
        }, u.server()).exceptionally(e -> {
            Utopia.LOG.error("[Utopia] 접속 경제 처리 실패: {}", info.name(), e);
            return null;
        });
    }
}
