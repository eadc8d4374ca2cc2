package kr.zallenex.core.money;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;
import java.util.UUID;

/**
 * 국고 재사용 지급.
 * <p>사유가 허용목록에 있을 때만 국고 잔액 중 비축선을 넘는 몫을 쓰고,
 * 모자라는 만큼은 발행(MINT)으로 메운다. 목록에 없는 사유는 전액 발행이며,
 * 정책이 {@link #OFF} 이면 모든 지급이 발행이다.</p>
 */
public final class Treasury {
    /**
     * @param reasons   국고를 쓰는 사유 키 허용목록
     * @param reserve   국고 비축금 — 이 밑으로는 소진하지 않음
     * @param reserveBps 유통 통화(-MINT 잔액 - 국고 잔액)의 이 비율도 비축
     * @param spendBps  비축선을 넘는 초과분 중 이 비율만 지급에 사용(10000=전액, 5000=절반)
     */
    public record Policy(Set<String> reasons, long reserve, int reserveBps, int spendBps) {
        /** 아무 사유도 재사용 안 함 — 전액 발행. */
        public static final Policy OFF = new Policy(Set.of(), 0, 0, 0);

        public Policy {
            if (reserve < 0 || reserveBps < 0 || spendBps < 0 || spendBps > 10_000) {
                throw new IllegalArgumentException("국고 재사용 설정 범위 오류");
            }
            // Copied so that later changes to the caller's set do not alter the policy. Set.copyOf
            // also rejects null elements.
            reasons = Set.copyOf(reasons);
        }

        /** 유통률 비축 없이(reserveBps=0), 초과분 전액 사용(spendBps=10000). */
        public Policy(Set<String> reasons, long reserve) {
            this(reasons, reserve, 0, 10_000);
        }
    }

    /**
     * 현재 국고 비축액 = max(고정 비축금, 유통량 × reserveBps / 10000).
     */
    public static long reserve(Connection c, Policy p) throws SQLException {
        long treasuryBal = Accounts.balance(c, Accounts.system(c, AccountType.TREASURY));
        // MINT's balance goes negative as money is issued, so its negation minus the treasury is
        // money held elsewhere. Example: MINT −1,000,000 and treasury 200,000 give 800,000 in
        // circulation; at 500 bps the share is 40,000.
        long circulating = Math.max(0, -Accounts.balance(c, Accounts.system(c, AccountType.MINT))
                - treasuryBal);
        long share = BigInteger.valueOf(circulating)
                .multiply(BigInteger.valueOf(p.reserveBps()))
                .divide(BigInteger.valueOf(10_000L)).longValue();
        return Math.max(p.reserve(), share);
    }

    /** 지급 분해 — 국고 몫 + 발행 몫 = 총액. */
    public record Paid(long fromTreasury, long minted) {
        public long total() {
            return fromTreasury + minted;
        }
    }

    private Treasury() {
    }

    /**
     * 국고 재사용 지급. 국고 몫과 발행 몫을 각각 전표로 남긴다.
     * 전표가 실패하면 {@link SQLException} 을 던진다.
     */
    public static Paid payOut(Connection c, long toAccountId, long amount, String reason,
                              String key, UUID actor, long ts, Policy p) throws SQLException {
        // Zero or negative amounts post no entries.
        if (amount <= 0) {
            return new Paid(0, 0);
        }
        long treasury = Accounts.system(c, AccountType.TREASURY);
        long spare = 0;
        if (p.reasons().contains(reason)) {
            long over = Math.max(0, Accounts.balance(c, treasury) - reserve(c, p));
            // Example: a treasury of 500,000 with a reserve of 300,000 and spendBps 5000 gives
            // spare 100,000. Paying 150,000 then takes 100,000 from the treasury and mints 50,000.
            spare = BigInteger.valueOf(over).multiply(BigInteger.valueOf(p.spendBps()))
                    .divide(BigInteger.valueOf(10_000L)).longValue();
        }
        long fromTreasury = Math.min(amount, spare);
        long minted = amount - fromTreasury;
        // No transaction is opened here. If the mint leg fails after the treasury leg, undoing the
        // first leg depends on the caller's transaction.
        if (fromTreasury > 0) {
            require(Ledger.transferInTransaction(c, treasury, toAccountId,
                    fromTreasury, reason, key, actor, null, ts));
        }
        if (minted > 0) {
            require(Ledger.transferInTransaction(c, Accounts.system(c, AccountType.MINT), toAccountId,
                    minted, reason, key, actor, null, ts));
        }
        return new Paid(fromTreasury, minted);
    }

    private static void require(TransferResult r) throws SQLException {
        if (!r.ok()) {
            throw new SQLException("국고 지급 실패: " + r.error());
        }
    }
}
