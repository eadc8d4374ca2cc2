/*
 * Carries one audit log row: time, actor name, action, target and free-text detail.
 */
package kr.zallenex.core.audit;

public record AuditEntry(long at, String actorName, String action, String target,
                          String detail) {}
