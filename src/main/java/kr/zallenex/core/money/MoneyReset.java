package kr.zallenex.core.money;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kr.zallenex.core.db.Tx;

/**
 * 경제 초기화 — 플레이어 계좌와 은행 예금 계좌의 잔액을 전액 MINT 로 되돌리고,
 * 지급되지 않은 정기예금과 welcome 수령 기록을 지운다.
 * 단일 트랜잭션으로 원자 수행.
 */
public final class MoneyReset {
    /** removed = 소각한 총액, accounts = 리셋된 계좌 수. */
    public record Result(long removed, int accounts) {}

    private MoneyReset() {}

    /** now 는 원장 전표 시각. */
    public static Result resetPlayers(Connection c, long now) throws Exception {
        return Tx.run(c, () -> {
            // Balances are read into a list before any transfer, so the transfers below cannot
            // change which accounts are swept or how much.
            List<long[]> targets = new ArrayList<>(); // {accountId, balance}
            // Only positive balances are swept. An account that is both a player account and a
            // savings account matches once.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, balance FROM accounts WHERE balance > 0 AND "
                            + "(owner_type = 'PLAYER' OR id IN (SELECT account_id FROM bank_savings))");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    targets.add(new long[]{rs.getLong(1), rs.getLong(2)});
                }
            }
            long mint = Accounts.system(c, AccountType.MINT);
            long removed = 0;
            for (long[] t : targets) {
                TransferResult r = Ledger.transferInTransaction(c, t[0], mint, t[1],
                        "admin.reset", null, null, null, now);
                // Throwing aborts the whole reset, so sweeps already made are not kept.
                if (!r.ok()) {
                    throw new IllegalStateException("초기화 실패: 계좌 " + t[0] + " " + r.error());
                }
                removed += t[1];
            }
            // Paid deposits stay; only unpaid ones are removed.
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM bank_term_deposits WHERE paid_at IS NULL")) {
                ps.executeUpdate();
            }
            // welcome 수령 기록도 초기화
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM kv WHERE key LIKE 'welcome:%'")) {
                ps.executeUpdate();
            }
            return new Result(removed, targets.size());
        });
    }
}
