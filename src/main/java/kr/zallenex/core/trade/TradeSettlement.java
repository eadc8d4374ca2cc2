/*
 * Settles a two-way player trade inside one Tx.runOrAbort call. A pays B, then B pays A, and each
 * payment also sends a floored tax to the treasury account. The first payer who cannot cover
 * amount plus tax decides the Result.
 */
package kr.zallenex.core.trade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.UUID;

import kr.zallenex.core.db.Tx;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.TransferResult;

/**
 * 플레이어 간 거래 정산 — 두 당사자 중 한 명이 감당 못하면 둘 다 안 간다.
 */
public final class TradeSettlement {
    private TradeSettlement() {}

    /** @param taxRate 거래세율 (세금은 제3의 계좌 — 재무부)로 */
    public static Result settle(Connection conn, UUID playerA, UUID playerB,
                                long moneyA, long moneyB, BigDecimal taxRate, String memo, long now) throws Exception {
        // Negative amounts or a trade with oneself are refused as A_SHORT before any ledger call
        // is made.
        if (moneyA < 0 || moneyB < 0 || playerA.equals(playerB)) {
            return Result.A_SHORT;
        }
        return Tx.runOrAbort(conn, () -> {
            // A is charged first, so when both sides are short the result is A_SHORT; a failed
            // payment throws Tx.Abort carrying the result instead of returning it.
            if (!pay(conn, playerA, playerB, moneyA, taxRate, memo, now)) throw new Tx.Abort(Result.A_SHORT);
            if (!pay(conn, playerB, playerA, moneyB, taxRate, memo, now)) throw new Tx.Abort(Result.B_SHORT);
            return Result.OK;
        });
    }

    private static boolean pay(Connection conn, UUID from, UUID to, long amount, BigDecimal rate,
                               String memo, long now) throws Exception {
        if (amount == 0) return true;
        long fromAccount = Accounts.playerAccount(conn, from, now);
        // Tax is amount times rate rounded down: 1000 at 0.05 gives 50, so the sender needs a
        // balance of 1050; 7 at 0.1 gives 0 and skips the tax transfer.
        long tax = new BigDecimal(amount).multiply(rate)
                .setScale(0, RoundingMode.FLOOR).longValueExact();
        if (Accounts.balance(conn, fromAccount) < amount + tax) return false;

        TransferResult credit = Ledger.transferInTransaction(conn, fromAccount, Accounts.playerAccount(conn, to, now),
                amount, "trade", memo, from, null, now);
        if (!credit.ok()) return false;
        if (tax > 0) {
            return Ledger.transferInTransaction(conn, fromAccount, Accounts.system(conn, AccountType.TREASURY), tax,
                    "tax.trade", memo, from, null, now).ok();
        }
        return true;
    }

    public enum Result { OK, A_SHORT, B_SHORT }
}
