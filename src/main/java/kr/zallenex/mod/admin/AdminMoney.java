/*
 * Admin money operations do their database work in a server db().submit task, then continue on the
 * server executor. giveMany checks the treasury once against the whole payout and records a
 * failure row and an audit entry when it falls short; otherwise it issues one
 * EconomyService.adminGive per target. resetAll resets player accounts, audits the reset,
 * announces it and refreshes online players. Callers use treasuryShort to tell a shortage apart
 * from other failures of the returned future.
 */
package kr.zallenex.mod.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.LedgerFailures;
import kr.zallenex.core.money.MoneyReset;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.mod.economy.EconomyEvents;
import kr.zallenex.mod.economy.EconomyService;
import kr.zallenex.mod.economy.NotificationService;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * 운영 일괄 지급과 전체 계좌 초기화.
 *
 * <p>《모두》 지급은 국고 잔액이 총액(인원 × 금액)에 못 미치면 한 원도 지급하지 않는다.</p>
 */
public final class AdminMoney {
    private AdminMoney() {}

    /** 《모두》 지급 시 국고 잔액이 총액에 미달(한 원도 지급되지 않음). */
    public static final class TreasuryShort extends RuntimeException {
        /**
         * need is the full payout, or Long.MAX_VALUE on overflow; have is the treasury balance
         * read when the check failed.
         */
        public final long need;
        public final long have;

        TreasuryShort(long need, long have) {
            super("국고 부족: 필요 " + need + ", 국고 " + have);
            this.need = need;
            this.have = have;
        }
    }

    /**
     * 전체 지급 — 전 계좌(onlineOnly=false) 또는 접속자(onlineOnly=true)에게 동일 금액.
     * 국고가 총액(amount × 대상 인원)에 못 미치면 한 원도 지급하지 않고 TREASURY_SHORT 실패 행 + 감사를
     * 기록한 뒤 {@link TreasuryShort}로 완료한다. 성공 시 완료값은 대상 인원.
     */
    public static CompletableFuture<Integer> giveMany(CommandSourceStack actor, long amount, boolean onlineOnly, String reason) {
        UtopiaServer u = UtopiaServer.get();
        List<PlayerInfo> targets = new ArrayList<>();
        // An empty query, an always-true filter and an Integer.MAX_VALUE limit fetch every known
        // player. With onlineOnly, a player is skipped when the m_6846_().m_11259_ lookup by UUID
        // gives null.
        for (PlayerInfo p : u.players().search("", x -> true, Integer.MAX_VALUE)) {
            if (onlineOnly && u.server().m_6846_().m_11259_(p.uuid()) == null) continue;
            targets.add(p);
        }
        long need;
        try {
            // multiplyExact throws on overflow instead of wrapping to a small or negative total;
            // for example, 40 people × 1,000 gives 40,000.
            need = Math.multiplyExact(amount, (long) targets.size());
        } catch (ArithmeticException e) {
            need = Long.MAX_VALUE;            // 도달 불가능한 총액 -> 국고 부족으로 귀결
        }
        final long total = need;
        // A source whose m_81373_ is not a ServerPlayer is audited with a null UUID and just its
        // name.
        UUID actorUuid = actor.m_81373_() instanceof ServerPlayer sp ? sp.m_20148_() : null;
        String actorName = actor.m_81368_();
        final int people = targets.size();
        // The treasury check and the failure records share one db task, and the balance is passed
        // on so the next stage decides without another query.
        return u.db().submit(c -> {
            long treasury = Accounts.system(c, AccountType.TREASURY);
            long bal = Accounts.balance(c, treasury);
            if (bal < total) {
                String detail = "국고 잔액 부족: 국고 " + bal + "원 < 필요 " + total + "원"
                        + " (" + people + "명 × " + amount + "원)";
                long now = System.currentTimeMillis();
                LedgerFailures.record(c, now, treasury, null, total, "admin.give",
                        reason != null && !reason.isBlank() ? reason.strip()
                                : onlineOnly ? "전체 지급(접속자)" : "전체 지급",
                        actorUuid, actorName, "TREASURY_SHORT", detail);
                AuditLog.record(c, now, actorUuid, actorName, "money.give_failed",
                        onlineOnly ? "online" : "all", detail);
            }
            return bal;
        }).thenComposeAsync(bal -> {
            // Example: a treasury of 35,000 against 40,000 needed fails the future with
            // TreasuryShort(40000, 35000). With no targets the total is 0, so unless the balance
            // is negative, allOf over an empty array completes at once with 0.
            if (bal < total) {
                return CompletableFuture.<Integer>failedFuture(new TreasuryShort(total, bal));
            }
            // The gives start together on the server executor; allOf fails if any give fails, and
            // otherwise the future yields the target count.
            CompletableFuture<?>[] all = targets.stream()
                    .map(t -> EconomyService.adminGive(t, amount, reason, actor))
                    .toArray(CompletableFuture[]::new);
            return CompletableFuture.allOf(all).thenApply(v -> targets.size());
        }, u.server());
    }

    /** 실패가 {@link TreasuryShort}인지 원인 체인을 따라 찾는다. */
    public static TreasuryShort treasuryShort(Throwable t) {
        // Walks the causes because the failure usually arrives wrapped, for example in a
        // CompletionException; returns null when no TreasuryShort is in the chain.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof TreasuryShort ts) return ts;
        }
        return null;
    }

    /**
     * 전 플레이어 계좌 초기화 — 감사 기록과 공지를 남긴 뒤 접속자마다 경제 정보를 새로 고친다.
     * 완료값은 초기화 결과.
     */
    public static CompletableFuture<MoneyReset.Result> resetAll(CommandSourceStack actor) {
        UtopiaServer u = UtopiaServer.get();
        // One timestamp is shared by the reset, the audit row and the announcement.
        long now = System.currentTimeMillis();
        UUID actorUuid = actor.m_81373_() instanceof ServerPlayer sp ? sp.m_20148_() : null;
        String actorName = actor.m_81368_();
        return u.db().submit(c -> {
            MoneyReset.Result r = MoneyReset.resetPlayers(c, now);
            AuditLog.record(c, now, actorUuid, actorName, "money.reset_all", null,
                    "removed=" + r.removed() + " accounts=" + r.accounts());
            // An Object array carries the reset result and the staged deliveries out of the db
            // task; the next stage casts them back by position.
            return new Object[]{r, NotificationService.stageAnnouncement(c, now, "money.reset", List.of())};
        }).thenApplyAsync(res -> {
            @SuppressWarnings("unchecked")
            List<NotificationService.Delivery> d = (List<NotificationService.Delivery>) res[1];
            NotificationService.deliver(u, d);
            // After delivery, each player in the m_6846_().m_11314_() list gets
            // EconomyEvents.refresh.
            for (ServerPlayer player : u.server().m_6846_().m_11314_()) {
                EconomyEvents.refresh(player.m_20148_());
            }
            return (MoneyReset.Result) res[0];
        }, u.server());
    }
}
