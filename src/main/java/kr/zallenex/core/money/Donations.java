package kr.zallenex.core.money;

import java.sql.Connection;
import java.util.UUID;

/**
 * 기부 — 플레이어 지갑에서 국고로 돈을 보낸다.
 */
public final class Donations {
    /** 국고 기부의 원장 사유. */
    public static final String TREASURY = "donation.treasury";

    public static final String NEWBIE = "donation.newbie";

    public static final String PLAYER = "donation.player";

    private Donations() {}

    /** 플레이어 지갑에서 국고로 기부한다. 메모가 비었거나 공백뿐이면 남기지 않는다.
     *  잔고 부족 등 송금 검증은 {@link Ledger#transfer}가 맡는다. */
    public static TransferResult give(Connection c, UUID from, long amount, String memo, long now)
            throws Exception {
        // Checked before any account lookup, so a bad amount never creates the player's wallet
        // account.
        if (amount <= 0L) {
            return TransferResult.fail(TransferError.INVALID_AMOUNT);
        }
        long source = Accounts.playerAccount(c, from, now);
        long target = Accounts.system(c, AccountType.TREASURY);
        // No request id is passed, so repeated calls are not deduplicated. The donor is recorded
        // as actor.
        return Ledger.transfer(c, source, target, amount, TREASURY,
                memo == null || memo.isBlank() ? null : memo.strip(), from, null, now);
    }
}
