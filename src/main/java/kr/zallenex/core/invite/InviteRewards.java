package kr.zallenex.core.invite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import kr.zallenex.core.db.Kv;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.TransferResult;

/**
 * 초대 성공 보상.
 *
 * <p>원장(Ledger)으로 초대자에게 지급하고, 중복 지급 여부는 같은 트랜잭션 안에서
 * Kv 플래그로 확인한다.
 */
public final class InviteRewards {

    /** 원장 적요 카테고리. */
    public static final String REASON = "invite.reward";

    private InviteRewards() {}

    /** 초대자에게 지급된 결과. */
    public record Paid(UUID inviter, long amount) {}

    /** 초대받은 플레이어별 지급 플래그의 Kv 키. */
    private static String key(UUID invitee) {
        // The key is per invitee, so one invited player triggers at most one reward, whoever the
        // inviter is.
        return "invite.rewarded:" + invitee;
    }

    /**
     * 초대자의 UUID를 찾는다 — 이 플레이어의 가장 최근 VERIFIED 초대 기준.
     *
     * @return 초대자 UUID, 해당 기록이 없으면 null
     */
    public static UUID inviterOf(Connection c, UUID invitee) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT inviter_uuid FROM invites "
                + "WHERE uuid = ? AND status = 'VERIFIED' AND inviter_uuid IS NOT NULL "
                + "ORDER BY id DESC LIMIT 1")) {
            ps.setString(1, invitee.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? UUID.fromString(rs.getString(1)) : null;
            }
        }
    }

    /** 이 초대로 보상이 이미 지급됐는가. */
    public static boolean rewarded(Connection c, UUID invitee) throws SQLException {
        return Kv.getLong(c, key(invitee), 0L) > 0L;
    }

    /**
     * 초대자에게 보상을 지급한다.
     *
     * <p>금고 잔액이 충분하면 금고에서, 아니면 발권 계좌에서 낸다.
     *
     * <p>초대자가 없거나, 자기 자신이거나, 금액이 0 이하이거나, 이미 지급된 경우는
     * null을 돌려준다. 이체가 실패하면 예외를 던진다.
     */
    public static Paid pay(Connection c, UUID invitee, long amount, long now) throws Exception {
        // The inviter lookup, the duplicate check, the transfer and the flag write all run inside
        // this one Tx.run call. The flag is written only after the transfer succeeds.
        return Tx.run(c, () -> {
            UUID inviter = inviterOf(c, invitee);
            if (inviter == null
                    || inviter.equals(invitee)
                    || rewarded(c, invitee)
                    || amount <= 0) {
                return null;
            }

            long treasury = Accounts.system(c, AccountType.TREASURY);
            // The treasury pays only when it can cover the whole amount. Otherwise the full amount
            // comes from MINT and is never split; with a treasury of 400 and an amount of 500, all
            // 500 comes from MINT.
            long from = Accounts.balance(c, treasury) >= amount
                    ? treasury
                    : Accounts.system(c, AccountType.MINT);

            TransferResult t = Ledger.transferInTransaction(c, from,
                    Accounts.playerAccount(c, inviter, now), amount, REASON,
                    invitee.toString(), null, null, now);
            if (!t.ok()) {
                throw new IllegalStateException("초대 보상 지급 실패: " + t.error());
            }

            // The flag holds the payment time, and rewarded() counts any value above 0 as paid, so
            // now must be positive.
            Kv.setLong(c, key(invitee), now);
            return new Paid(inviter, amount);
        });
    }
}
