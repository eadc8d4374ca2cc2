/*
 * Moves total from buyer to seller, then floor(total × taxRate) from seller to the treasury,
 * inside one Tx.runOrAbort. A failed tax transfer therefore aborts the sale as well. Result
 * reports success and the tax taken.
 */
package kr.zallenex.core.shop;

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
 * 상점 거래의 결제·세금 분개. 거래와 세금(국고 이전)을 하나의 트랜잭션으로 처리한다.
 */
public final class ShopPayment {

    public record Result(boolean ok, long tax) {}

    private ShopPayment() {}

    /**
     * @param taxRate 판매자가 받은 금액에서 국고로 걷는 세율. 세금은 내림한다.
     */
    public static Result pay(Connection c, UUID buyer, UUID seller, long total,
                             BigDecimal taxRate, String memo, long now) throws Exception {
        // Self-trades and totals below 1 are refused with zero tax before any database work.
        if (buyer.equals(seller) || total < 1) {
            return new Result(false, 0);
        }
        // Computed before the transaction: total 1005 at 0.05 gives 50.25, floored to 50.
        // longValueExact throws ArithmeticException if the result does not fit in a long.
        long tax = new BigDecimal(total).multiply(taxRate)
                .setScale(0, RoundingMode.FLOOR).longValueExact();
        return Tx.runOrAbort(c, () -> {
            // The seller account is resolved once and used both as payee and as tax payer.
            long s = Accounts.playerAccount(c, seller, now);
            TransferResult r = Ledger.transferInTransaction(c,
                    Accounts.playerAccount(c, buyer, now), s, total,
                    "shop.trade", memo, buyer, null, now);
            if (!r.ok()) {
                throw new Tx.Abort(new Result(false, 0));
            }
            // A zero tax, for example total 19 at 0.05, skips the treasury transfer entirely.
            if (tax > 0) {
                TransferResult t = Ledger.transferInTransaction(c, s,
                        Accounts.system(c, AccountType.TREASURY), tax,
                        "tax.shop", memo, seller, null, now);
                if (!t.ok()) {
                    throw new Tx.Abort(new Result(false, 0));
                }
            }
            return new Result(true, tax);
        });
    }
}
