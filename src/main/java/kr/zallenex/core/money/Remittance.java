package kr.zallenex.core.money;

import java.sql.Connection;
import java.util.UUID;

import kr.zallenex.core.db.Tx;

/**
 * 수수료를 받는 송금. 수수료는 국고(TREASURY)로 간다.
 */
public final class Remittance {
    private static final long FULL_RATE = 10_000;

    public record Result(TransferResult transfer, long fee) {
    }

    private Remittance() {
    }

    /**
     * 금액에 대한 수수료(bps, 올림). 오버플로를 피하려 몫과 나머지를 나눠 계산한다.
     * @return 수수료액
     */
    public static long fee(long amount, int feeBps) {
        // Example: 12,345 at 250 bps gives a whole part of 1×250 = 250 and a fraction of 2,345×250
        // = 586,250, which rounds up to 59. The fee is 309, i.e. 12,345×2.5% = 308.6 rounded up.
        long whole = (amount / FULL_RATE) * feeBps;
        long fraction = (amount % FULL_RATE) * feeBps;
        return whole + (fraction + FULL_RATE - 1) / FULL_RATE;
    }

    /**
     * 수수료까지 잔액 안에서 낼 수 있는 최대 송금 금액.
     * @return {@code balance × 10000 / (10000 + feeBps)} 의 내림
     */
    public static long maximum(long balance, int feeBps) {
        long divisor = FULL_RATE + feeBps;
        // Example: balance 1,000 at 250 bps gives 0 + 10,000,000/10,250 = 975. Then fee(975, 250)
        // = 25, which totals exactly 1,000.
        return (balance / divisor) * FULL_RATE + (balance % divisor) * FULL_RATE / divisor;
    }

    /** {@link FeeRule} 을 적용한 수수료. */
    public static long fee(long amount, int feeBps, FeeRule rule, long assets) {
        return rule.charge(fee(amount, feeBps), assets);
    }

    /** {@link FeeRule} 방식에 따른 최대 송금 금액. */
    public static long maximum(long balance, int feeBps, FeeRule rule, long assets) {
        return switch (rule.mode()) {
            case FIXED -> maximum(balance, feeBps);
            // 자산 비례 수수료만큼 잔액에 남긴다.
            case ASSET -> Math.max(0, balance - rule.assetPart(assets));
            // 두 캡 중 먼저 걸리는 쪽(=작은 쪽), 0 아래로는 내려가지 않는다.
            case MAX -> Math.max(0, Math.min(maximum(balance, feeBps), balance - rule.assetPart(assets)));
        };
    }

    /**
     * 송금. 수수료는 별도 전표로 국고(TREASURY)로 간다.
     * 원자 처리: 송금과 수수료가 모두 성공하거나 모두 실패.
     */
    public static Result send(Connection c, long fromAccountId, long toAccountId,
                              long amount, int feeBps, String memo, UUID actor,
                              UUID idempotencyKey, long ts) throws Exception {
        return send(c, fromAccountId, toAccountId, amount, fee(amount, feeBps), memo, actor, idempotencyKey, ts);
    }

    /** 수수료액을 호출자가 직접 정한다. */
    public static Result send(Connection c, long fromAccountId, long toAccountId,
                              long amount, long fee, String memo, UUID actor,
                              UUID idempotencyKey, long ts) throws Exception {
        return Tx.runOrAbort(c, () -> {
            TransferResult transfer = Ledger.transferInTransaction(c, fromAccountId, toAccountId,
                    amount, "transfer", memo, actor, idempotencyKey, ts);
            // A refused transfer returns its error and no fee is attempted.
            if (!transfer.ok()) {
                return new Result(transfer, 0);
            }
            if (fee == 0) {
                return new Result(transfer, 0);
            }
            // Only the main transfer passes the caller's idempotency key; the fee leg has none.
            TransferResult feeCharge = Ledger.transferInTransaction(c, fromAccountId,
                    Accounts.system(c, AccountType.TREASURY), fee,
                    "bank.transfer_fee", null, actor, null, ts);
            if (!feeCharge.ok()) {
                // 롤백 유도 — 송금 전표도 함께 철회
                throw new Tx.Abort(new Result(feeCharge, 0));
            }
            // fromBalance comes from the fee leg, so it reflects both debits.
            return new Result(new TransferResult(null, transfer.entryId(),
                    feeCharge.fromBalance(), transfer.toBalance()), fee);
        });
    }
}
