/*
 * Moves money between a player's account and the system CASH account, both for cash withdrawals
 * and deposits and for paper cheques. withdraw and deposit each make one Ledger.transfer and map
 * its result to a CashResult. issueCheque debits the player and inserts a cheques row under a
 * random UUID id. redeemCheque looks that row up, credits the player from CASH and stamps
 * redeemed_by, and it refuses a cheque whose redeemed_by is already set. Both cheque methods run
 * their steps inside a Tx.runOrAbort block.
 */
package kr.zallenex.core.cash;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Optional;
import java.util.UUID;

import kr.zallenex.core.db.Tx;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.TransferError;
import kr.zallenex.core.money.TransferResult;

/**
 * 현금 ↔ 전자잔액 변환 + 수표. 현금은 시스템 CASH 계정과의 이체로 처리한다.
 * 트랜잭션 경계 규칙: {@link kr.zallenex.core.db.Tx}.
 */
public final class Cash {
    /** 수표 사용 결과. {@link CashResult#OK} 외의 상태는 {@code amount=0}. */
    public record Redeem(CashResult result, long amount) {}

    private Cash() {}

    /** 전자잔액 → 현금(CASH 계정으로 이체).
     *  {@code OK}/{@code INSUFFICIENT_FUNDS}/그 밖의 실패는 {@code INVALID_AMOUNT}. */
    public static CashResult withdraw(Connection c, UUID p, long amt, long now) throws Exception {
        // Zero and negative amounts are refused before any account is looked up.
        if (amt < 1) return CashResult.INVALID_AMOUNT;
        TransferResult r = Ledger.transfer(c, Accounts.playerAccount(c, p, now),
                Accounts.system(c, AccountType.CASH), amt, "cash.withdraw", null, p, null, now);
        // Only INSUFFICIENT_FUNDS keeps its meaning; every other transfer error is reported as
        // INVALID_AMOUNT.
        return r.ok() ? CashResult.OK
                : r.error() == TransferError.INSUFFICIENT_FUNDS ? CashResult.INSUFFICIENT_FUNDS
                : CashResult.INVALID_AMOUNT;
    }

    /** 현금 → 전자잔액(CASH 계정에서 이체). 이체 실패면 {@code CASH_SHORT}. */
    public static CashResult deposit(Connection c, UUID p, long amt, long now) throws Exception {
        if (amt < 1) return CashResult.INVALID_AMOUNT;
        TransferResult r = Ledger.transfer(c, Accounts.system(c, AccountType.CASH),
                Accounts.playerAccount(c, p, now), amt, "cash.deposit", null, p, null, now);
        // Every transfer failure maps to CASH_SHORT, whatever its TransferError.
        return r.ok() ? CashResult.OK : CashResult.CASH_SHORT;
    }

    /** 전자잔액 → 수표 발행. 반환: 수표 id. 금액이 잘못됐거나 이체가 실패하면 Optional.empty. */
    public static Optional<String> issueCheque(Connection c, UUID p, long amt, long now) throws Exception {
        if (amt < 1) return Optional.empty();
        return Tx.runOrAbort(c, () -> {
            TransferResult r = Ledger.transferInTransaction(c, Accounts.playerAccount(c, p, now),
                    Accounts.system(c, AccountType.CASH), amt, "cash.cheque", null, p, null, now);
            // When the debit fails, the lambda returns before the insert, so no cheque row is
            // created for a payment that was not made.
            if (!r.ok()) return Optional.<String>empty();
            // A random UUID string serves as the cheque id, and it is the key redeemCheque later
            // looks up.
            String id = UUID.randomUUID().toString();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO cheques(id, amount, issuer, issued_at) VALUES (?,?,?,?)")) {
                ps.setString(1, id);
                ps.setLong(2, amt);
                ps.setString(3, p.toString());
                ps.setLong(4, now);
                ps.executeUpdate();
            }
            return Optional.of(id);
        });
    }

    /** 수표 사용: 수표 확인 → CASH 계정에서 사용자 전자잔액으로 이체 → 사용 처리. */
    public static Redeem redeemCheque(Connection c, UUID p, String id, long now) throws Exception {
        return Tx.runOrAbort(c, () -> {
            final long amt;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT amount, redeemed_by FROM cheques WHERE id = ?")) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return new Redeem(CashResult.UNKNOWN_CHEQUE, 0L);
                    // A non-null redeemed_by marks a cheque as already used. Both early returns
                    // leave the amount at 0.
                    if (rs.getString(2) != null) return new Redeem(CashResult.ALREADY_REDEEMED, 0L);
                    amt = rs.getLong(1);
                }
            }
            TransferResult r = Ledger.transferInTransaction(c, Accounts.system(c, AccountType.CASH),
                    Accounts.playerAccount(c, p, now), amt, "cash.cheque_in", id, p, null, now);
            // Unlike the two checks above, this failure is not returned but thrown as a Tx.Abort
            // that carries the CASH_SHORT result.
            if (!r.ok()) throw new Tx.Abort(new Redeem(CashResult.CASH_SHORT, 0L));
            // The row is marked only after the credit succeeds. The redeemed_by check above then
            // turns any second redemption into ALREADY_REDEEMED.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE cheques SET redeemed_by = ?, redeemed_at = ? WHERE id = ?")) {
                ps.setString(1, p.toString());
                ps.setLong(2, now);
                ps.setString(3, id);
                ps.executeUpdate();
            }
            return new Redeem(CashResult.OK, amt);
        });
    }
}
