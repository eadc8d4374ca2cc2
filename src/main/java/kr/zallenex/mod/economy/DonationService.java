/*
 * Moves a player's chosen amount into the treasury in a submitted database task and resolves to a
 * translation key naming the outcome. The player's name, UUID and the timestamp are read before
 * submitting, so the database lambda touches no player object. When that task finishes, the
 * continuation runs on the server executor to resync the donor's balance and to log successes.
 */
package kr.zallenex.mod.economy;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.money.Donations;
import kr.zallenex.core.money.TransferError;
import kr.zallenex.core.money.TransferResult;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.server.level.ServerPlayer;

/** 기부 오케스트레이션 — 플레이어 잔액을 국고로 보낸다 (서버 스레드 복귀 후 동기화). */
public final class DonationService {

    private DonationService() {}

    /**
     * @return 결과 번들 키 — {@code …result.treasury}(성공), {@code result.bad_amount}, {@code result.funds},
     *         {@code result.failed}
     */
    public static CompletableFuture<String> donate(ServerPlayer p, long amount, String memo) {
        UtopiaServer u = UtopiaServer.get();
        long now = System.currentTimeMillis();
        String name = p.m_36316_().getName();
        UUID from = p.m_20148_();
        // Zero or negative amounts resolve at once with no database work, so no balance refresh is
        // sent either.
        if (amount <= 0) return CompletableFuture.completedFuture("utopia.donation.result.bad_amount");
        String note = memo == null ? "" : memo.strip();
        return u.db().submit(c -> {
                    TransferResult r = Donations.give(c, from, amount, note, now);
                    if (!r.ok()) {
                        return r.error() == TransferError.INSUFFICIENT_FUNDS
                                ? "utopia.donation.result.funds" : "utopia.donation.result.failed";
                    }
                    AuditLog.record(c, now, from, name, "donation.treasury", "TREASURY",
                            "amount=" + amount + (note.isEmpty() ? "" : " memo=" + note));
                    return "utopia.donation.result.treasury";
                })
                .thenApplyAsync(k -> {
                    // Refresh runs for every outcome, insufficient funds included, because it
                    // rereads the balance rather than using a value from the transfer.
                    EconomyEvents.refresh(from);
                    if (k.endsWith("treasury")) {
                        Utopia.LOG.info("[Utopia] 기부 {} → 국고 {}원", name, amount);
                    }
                    return k;
                }, u.server());
    }
}
