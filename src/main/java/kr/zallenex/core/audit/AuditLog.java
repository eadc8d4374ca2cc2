/*
 * Appends one row to audit_log per call, binding each argument to its column in order; it never
 * commits, so the row stands or falls with the caller's transaction.
 */
package kr.zallenex.core.audit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

/** 감사 기록. 호출한 쪽 트랜잭션 안에서 audit_log에 한 줄을 더한다. */
public final class AuditLog {
    private AuditLog() {}

    /**
     * @param actor  행위자 UUID (시스템·콘솔·웹이면 null)
     * @param target 대상 (없으면 null)
     * @param detail 상세 (없으면 null 또는 빈 문자열)
     */
    public static void record(Connection c, long at, UUID actor, String actorName, String action,
                              String target, String detail) throws SQLException {
        // Each call prepares and closes its own statement, so nothing is held between calls.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO audit_log(at, actor_uuid, actor_name, action, target, detail)"
                        + " VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, at);
            // A null actor is stored as SQL NULL; otherwise the UUID's canonical text form is
            // stored.
            ps.setString(2, actor == null ? null : actor.toString());
            ps.setString(3, actorName);
            ps.setString(4, action);
            ps.setString(5, target);
            ps.setString(6, detail);
            ps.executeUpdate();
        }
    }
}
