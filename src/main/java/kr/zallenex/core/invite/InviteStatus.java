package kr.zallenex.core.invite;

/**
 * 인증 코드 상태.
 *
 * <p>전이는 이 방향으로만 간다.
 * {@code PENDING → VERIFIED | CANCELLED | EXPIRED | REMOVED}.
 *
 * <p>{@link #REMOVED}는 오답이 시도 한도에 닿아 폐기된 코드다.
 */
public enum InviteStatus {
    /**
     * Constants are stored by name() and read back with valueOf, so renaming one breaks existing
     * rows.
     */
    PENDING,
    VERIFIED,
    CANCELLED,
    EXPIRED,
    REMOVED
}
