/*
 * Validates player-to-player and admin money moves and performs them against the ledger in a
 * submitted database task. Each move finishes on the server executor by posting a
 * MoneyTransferredEvent, which EconomyEvents turns into balance syncs and notifications. Transfers
 * reject bad amounts, self-sends, unknown targets and too-frequent attempts before any database
 * work. Inside the task, a transfer also fails if the fee rate changed since it was quoted. Admin
 * moves run between the treasury system account and the player and record both successes and
 * failures. The LAST_SEND map holds per-sender cooldown state shared across calls.
 */
package kr.zallenex.mod.economy;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.bank.BankRates;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.LedgerFailures;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.core.money.Remittance;
import kr.zallenex.core.money.TransferError;
import kr.zallenex.core.money.TransferResult;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.mod.bank.BankActions;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * 경제 오케스트레이션 — 입력 검증(액수·대상·쿨다운) → 원장 트랜잭션 → 이벤트 발행.
 * 이름→플레이어 변환은 호출 쪽에서 끝나 있다고 가정한다 (여긴 이미 UUID의 세계).
 */
public final class EconomyService {
    /** 메모 최대 길이. */
    public static final int MAX_MEMO = 50;

    /** 송금자별 마지막 송금 시도 시각 — 쿨다운용, 프로세스 로컬. */
    private static final Map<UUID, Long> LAST_SEND = new ConcurrentHashMap<>();

    private EconomyService() {}

    /**
     * @param from     송금자 UUID
     * @param fromName 송금자 표시 이름 (이벤트용)
     * @param to       대상 UUID (온라인/오프라인 무관)
     * @param memo     메모 — null/빈 값이면 메모 없음, 50자 초과는 50자로 자른다
     * @param requestId 송금 요청 id
     * @param quotedFeeBps 미리보기 때 보여준 수수료율(bps) — 실행 시점 율과 다르면 실패한다. null이면 비교하지 않는다
     */
    public static CompletableFuture<TransferOutcome> send(
            UUID from, String fromName, UUID to, long amount, String memo, UUID requestId, Integer quotedFeeBps) {
        UtopiaServer u = UtopiaServer.get();
        UtopiaConfig.Server cfg = UtopiaConfig.SERVER;

        if (amount < 1) {
            return CompletableFuture.completedFuture(TransferOutcome.fail(TransferError.INVALID_AMOUNT));
        }
        if (amount > cfg.maxTransfer.get()) {
            return CompletableFuture.completedFuture(TransferOutcome.fail("utopia.money.error.max"));
        }
        if (from.equals(to)) {
            return CompletableFuture.completedFuture(TransferOutcome.fail(TransferError.SAME_ACCOUNT));
        }
        // 알려진 플레이어에게만 보낸다
        Optional<PlayerInfo> target = u.players().byUuid(to);
        if (target.isEmpty()) {
            return CompletableFuture.completedFuture(TransferOutcome.fail(TransferError.NO_ACCOUNT));
        }

        long now = System.currentTimeMillis();
        Long last = LAST_SEND.get(from);
        // Example: with a 3000 ms cooldown and a last attempt at 10000, an attempt at 12000 fails
        // (2000 < 3000) while one at 13000 goes through. Only attempts that passed the checks
        // above are stamped.
        if (last != null && now - last < cfg.transferCooldownMs.get()) {
            return CompletableFuture.completedFuture(TransferOutcome.fail("utopia.money.error.cooldown"));
        }
        LAST_SEND.put(from, now); // 시도 시점에 찍는다 — 실패한 시도도 쿨다운에 걸린다
        String toName = target.get().name();
        String cleanMemo = cleanMemo(memo);
        // The rate policy is fetched on the calling thread, while the rate itself is resolved
        // inside the database task against that policy.
        BankRates.Policy policy = BankActions.ratePolicy();
        return u.db().submit(c -> {
            // 실행 시점의 수수료율을 다시 읽는다.
            int bps = BankRates.current(c, policy).transferFeeBps();
            // 미리보기 때 보여준 율과 다르면 과금하지 않고 실패한다.
            if (quotedFeeBps != null && quotedFeeBps != bps) {
                // Returning here, before any account lookup or Remittance.send, means a changed
                // rate moves no money.
                return TransferOutcome.fail("utopia.transfer.fee_changed");
            }
            long fa = Accounts.playerAccount(c, from, now);
            long ta = Accounts.playerAccount(c, to, now);
            // The fee combines the execution-time rate, the TRANSFER fee rule from config and the
            // sender's total assets. The outcome reports r.fee(), the value Remittance.send
            // returns.
            long fee = Remittance.fee(amount, bps, Fees.rule(Fees.Kind.TRANSFER), Fees.assets(c, from));
            Remittance.Result r = Remittance.send(
                    c, fa, ta, amount, fee, cleanMemo, from, requestId, now);
            TransferResult result = r.transfer();
            if (!result.ok()) return TransferOutcome.fail(result.error());
            return new TransferOutcome(null, result.fromBalance(), amount, r.fee(), to, toName, result.toBalance());
        }).thenApplyAsync(outcome -> {
            // 잔액 동기화·수신자 알림은 이벤트 구독자 몫 — 서버 스레드에서 발행한다.
            if (outcome.ok()) {
                // Only successful transfers post the event and the sender's money.sent notice;
                // failures just return the outcome to the caller.
                MinecraftForge.EVENT_BUS.post(new MoneyTransferredEvent(
                        from, fromName, to, toName, amount, "transfer", cleanMemo,
                        outcome.newBalance(), outcome.targetBalance()));
                // 송금자에게 금액과 수수료를 알린다 (수수료 0도 알린다).
                NotificationService.notify(from, "money.sent",
                        List.of(toName, MoneyText.grouped(amount), MoneyText.grouped(outcome.fee())));
            }
            return outcome;
        }, u.server());
    }

    /** 관리자 지급 — 국고 차감 + 대상 가산. */
    public static CompletableFuture<TransferOutcome> adminGive(
            PlayerInfo target, long amount, String reason, CommandSourceStack actor) {
        return admin(target, amount, reason, actor, true);
    }

    /** 관리자 회수/차감 — 대상 차감 + 국고 적립. 부족하면 통째 실패. */
    public static CompletableFuture<TransferOutcome> adminTake(
            PlayerInfo target, long amount, String reason, CommandSourceStack actor) {
        return admin(target, amount, reason, actor, false);
    }

    private static CompletableFuture<TransferOutcome> admin(
            PlayerInfo target, long amount, String reason, CommandSourceStack actor, boolean give) {
        UtopiaServer u = UtopiaServer.get();
        // 콘솔 등 플레이어가 아닌 실행자면 actorUuid 는 null
        UUID actorUuid = actor.m_81373_() instanceof ServerPlayer p ? p.m_20148_() : null;
        String actorName = actor.m_81368_();
        String note = cleanMemo(reason);
        long now = System.currentTimeMillis();
        String code = give ? "admin.give" : "admin.take";
        return u.db().submit(c -> {
            long treasury = Accounts.system(c, AccountType.TREASURY);
            long player = Accounts.playerAccount(c, target.uuid(), now);
            // A give moves money from treasury to player and a take from player to treasury; each
            // call passes a fresh random UUID.
            TransferResult r = give
                    ? Ledger.transfer(c, treasury, player, amount, code, note, actorUuid, UUID.randomUUID(), now)
                    : Ledger.transfer(c, player, treasury, amount, code, note, actorUuid, UUID.randomUUID(), now);
            if (r.ok()) {
                // 성공한 관리자 이동은 감사 로그에 대상 UUID 로 남긴다.
                AuditLog.record(c, now, actorUuid, actorName, give ? "money.give" : "money.take",
                        target.uuid().toString(),
                        target.name() + " " + amount + (note == null ? "" : " " + note));
                return new Object[] {r, null};
            }
            // On failure the paying side's balance is read for the message: the treasury for a
            // give, the player for a take.
            long have = Accounts.balance(c, give ? treasury : player);
            boolean shortFunds = r.error() == TransferError.INSUFFICIENT_FUNDS;
            // Example: a take of 5000 from a wallet holding 3000 fails with INSUFFICIENT_FUNDS,
            // giving error PLAYER_SHORT and a detail showing 3000 < 5000. Any other error uses its
            // enum name.
            String error = shortFunds ? give ? "TREASURY_SHORT" : "PLAYER_SHORT" : r.error().name();
            String detail = shortFunds
                    ? give ? "국고 잔액 부족: 국고 " + have + "원 < 지급 " + amount + "원"
                            : target.name() + " 잔액 부족: 지갑 " + have + "원 < 회수 " + amount + "원"
                    : "이동 실패: " + r.error().name();
            // Failed attempts go both to LedgerFailures and to the audit log, with the same
            // from/to direction the transfer would have had.
            LedgerFailures.record(c, now, give ? treasury : player,
                    give ? player : treasury, amount, code, note, actorUuid, actorName,
                    error, detail);
            AuditLog.record(c, now, actorUuid, actorName, give ? "money.give_failed" : "money.take_failed",
                    target.uuid().toString(), detail);
            TransferOutcome fail = !shortFunds ? TransferOutcome.fail(r.error())
                    : give
                    ? TransferOutcome.fail(
                            "utopia.admin.money.treasury_short", MoneyText.grouped(amount), MoneyText.grouped(have))
                    : TransferOutcome.fail(
                            "utopia.admin.money.player_short", target.name(), MoneyText.grouped(amount), MoneyText.grouped(have));
            return new Object[] {r, fail};
        }).thenApplyAsync(res -> {
            TransferResult r = (TransferResult) res[0];
            // The database task returns the ledger result paired with an optional failure outcome;
            // a non-null second slot is returned as is and posts no event.
            if (res[1] != null) return (TransferOutcome) res[1];
            // The player is the receiver on a give and the sender on a take, so its new balance is
            // taken from the matching side.
            long playerBalance = give ? r.toBalance() : r.fromBalance();
            // The treasury side of the event gets a null UUID and the actor's name, so
            // EconomyEvents syncs only the player.
            MinecraftForge.EVENT_BUS.post(give
                    ? new MoneyTransferredEvent(null, actorName, target.uuid(), target.name(),
                            amount, code, note, r.fromBalance(), r.toBalance())
                    : new MoneyTransferredEvent(target.uuid(), target.name(), null, actorName,
                            amount, code, note, r.fromBalance(), r.toBalance()));
            // Admin outcomes report a fee of 0 and a target balance of 0.
            return new TransferOutcome(null, playerBalance, amount, 0, target.uuid(), target.name(), 0);
        }, u.server());
    }

    /** 잔액 조회. */
    public static CompletableFuture<Long> balance(UUID player) {
        // Unlike the other methods here, no server-executor stage is added, so callers get the
        // future straight from the database submit.
        return UtopiaServer.get().db().submit(
                c -> Accounts.balance(c, Accounts.playerAccount(c, player, System.currentTimeMillis())));
    }

    /** null/공백이면 null(메모 없음), 50자 초과는 50자로 자른다. */
    static String cleanMemo(String memo) {
        // Example: "  hi  " gives "hi", a whitespace-only memo gives null, and a 60-character memo
        // keeps its first 50.
        if (memo == null) return null;
        String m = memo.strip();
        if (m.isEmpty()) return null;
        return m.length() > MAX_MEMO ? m.substring(0, MAX_MEMO) : m;
    }
}
