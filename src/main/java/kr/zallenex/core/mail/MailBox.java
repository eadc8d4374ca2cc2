/*
 * Keeps player mail in the mail table and holds any attached money in the MAIL system account
 * until the mail is claimed. send moves the money and the fee out of the sender's account and
 * inserts the row inside one Tx.runOrAbort, so a failed transfer leaves neither a row nor a debit.
 * inbox lists the recipient's unclaimed rows. claim flips the claimed flag and pays the stored
 * amount back out of the MAIL account, again as one transaction. The read helper maps the column
 * order that both SELECTs share.
 */
package kr.zallenex.core.mail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import kr.zallenex.core.db.Tx;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.TransferResult;

/**
 * 우편 보관소. 첨부 돈은 발신자 잔고에서 즉시 차감해 MAIL 시스템 계정으로
 * 묶어 두고, 수신자가 수령(claim)할 때 지급한다. 아이템은 문자열로 함께 저장되며
 * 실제 배달은 호출부에서 한다.
 */
public final class MailBox {
    private static final String COLS = "id, from_uuid, to_uuid, at, money, items, message, claimed";

    private MailBox() {}

    /**
     * 우편 발송 + 비용 차감. 첨부 돈(money)은 발신자 잔고에서 MAIL 시스템 계정으로
     * 묶어 두고, 별도 비용(fee)은 TREASURY로 즉시 징수한다. 잔고가 모자라면 양쪽
     * 전송이 원자적으로 롤백되며 우편은 만들어지지 않는다.
     */
    public static Optional<Long> send(Connection c, UUID from, UUID to, long money,
                                       String items, String message, long fee, long nowMs) throws Exception {
        return Tx.runOrAbort(c, () -> {
            // The sender's account is looked up once and is the source of both transfers below.
            long acc = Accounts.playerAccount(c, from, nowMs);
            // 한쪽이라도 실패하면 Abort로 INSERT 이전에 전부 롤백.
            if (money > 0) {
                // The money stays in the MAIL account as escrow; claim later pays out exactly the
                // amount stored in the row.
                TransferResult r = Ledger.transferInTransaction(c, acc,
                        Accounts.system(c, AccountType.MAIL), money, "mail.send", null, from, null, nowMs);
                if (!r.ok()) throw new Tx.Abort(Optional.empty());
            }
            // The fee is drawn from the same account after the money has moved, so a fee that
            // fails after a successful money transfer aborts and undoes both.
            if (fee > 0) {
                TransferResult r = Ledger.transferInTransaction(c, acc,
                        Accounts.system(c, AccountType.TREASURY), fee, "mail.fee", null, from, null, nowMs);
                if (!r.ok()) throw new Tx.Abort(Optional.empty());
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO mail(from_uuid, to_uuid, at, money, items, message) VALUES (?,?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, from.toString());
                ps.setString(2, to.toString());
                ps.setLong(3, nowMs);
                // A non-positive money value skipped the escrow transfer, so the row stores 0 (for
                // example -50 becomes 0) and claim never pays a negative amount.
                ps.setLong(4, Math.max(0, money));
                ps.setString(5, items);
                ps.setString(6, message);
                ps.executeUpdate();
                // The generated key is the new mail id that the caller receives.
                try (ResultSet k = ps.getGeneratedKeys()) {
                    k.next();
                    return Optional.of(k.getLong(1));
                }
            }
        });
    }

    /** 수신함 — 수령하지 않은 우편(최신순). */
    public static List<Mail> inbox(Connection c, UUID to, int limit) throws SQLException {
        List<Mail> out = new ArrayList<>();
        // Newest first; rows with the same millisecond fall back to descending id so the order
        // stays stable, and limit caps the row count.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, from_uuid, to_uuid, at, money, items, message, claimed FROM mail "
                        + "WHERE to_uuid = ? AND claimed = 0 ORDER BY at DESC, id DESC LIMIT ?")) {
            ps.setString(1, to.toString());
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(read(rs));
            }
        }
        return out;
    }

    /** 우편 한 통을 수령 처리하고 첨부 돈을 수신자에게 지급. 본인 지정 우편만 가능. */
    public static Optional<Mail> claim(Connection c, UUID to, long id, long nowMs) throws Exception {
        return Tx.runOrAbort(c, () -> {
            Mail m;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, from_uuid, to_uuid, at, money, items, message, claimed FROM mail WHERE id = ?")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return Optional.empty();
                    m = read(rs);
                }
            }
            // An unknown id, a mail already claimed and one addressed to someone else all give the
            // caller the same empty result.
            if (m.claimed() || !m.to().equals(to)) return Optional.empty();
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE mail SET claimed = 1 WHERE id = ? AND claimed = 0")) {
                ps.setLong(1, id);
                // The claimed = 0 condition lets only one of two concurrent claims update the row;
                // the other returns empty and pays nothing.
                if (ps.executeUpdate() == 0) return Optional.empty();   // 동시 수령 방어
            }
            if (m.money() > 0) {
                // If this payout fails, the abort also rolls back the claimed flag, so the mail
                // stays claimable.
                TransferResult r = Ledger.transferInTransaction(c, Accounts.system(c, AccountType.MAIL),
                        Accounts.playerAccount(c, to, nowMs), m.money(), "mail.claim", null, to, null, nowMs);
                if (!r.ok()) throw new Tx.Abort(Optional.empty());
            }
            return Optional.of(m);
        });
    }

    /**
     * Columns are read by position in the order id, from, to, at, money, items, message, claimed;
     * claimed is stored as an integer and any nonzero value counts as claimed.
     */
    private static Mail read(ResultSet rs) throws SQLException {
        return new Mail(rs.getLong(1), UUID.fromString(rs.getString(2)), UUID.fromString(rs.getString(3)),
                rs.getLong(4), rs.getLong(5), rs.getString(6), rs.getString(7), rs.getInt(8) != 0);
    }
}
