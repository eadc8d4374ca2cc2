/*
 * Appends one row to ledger_failures describing a transfer that did not go through. Account ids
 * may be null when they could not be resolved, and the error code and message are stored as given,
 * together with the actor's uuid and name.
 */
package kr.zallenex.core.money;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

/**
 * 송금 실패 로그를 남긴다.
 */
public final class LedgerFailures {
    private LedgerFailures() {}

    public static void record(Connection c, long at, Long fromAccount, Long toAccount,
            long amount, String reason, String memo, UUID actor, String actorName,
            String errorCode, String errorMessage) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("""
                INSERT INTO ledger_failures(at, from_account, to_account, amount, reason, memo, actor_uuid, actor_name, error, detail)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
            ps.setLong(1, at);
            // A null account id is stored as SQL NULL rather than a number.
            if (fromAccount == null) { ps.setNull(2, java.sql.Types.INTEGER); }
            else { ps.setLong(2, fromAccount); }
            if (toAccount == null) { ps.setNull(3, java.sql.Types.INTEGER); }
            else { ps.setLong(3, toAccount); }
            // Negative amounts are stored as 0; for example, −50 is written as 0.
            ps.setLong(4, Math.max(0, amount));
            ps.setString(5, reason);
            ps.setString(6, memo);
            ps.setString(7, actor == null ? null : actor.toString());
            ps.setString(8, actorName);
            ps.setString(9, errorCode);
            ps.setString(10, errorMessage);
            ps.executeUpdate();
        }
    }
}
