package kr.zallenex.core.player;

/**
 * A player's role: {@code USER} (no elevation) or {@code ADMIN}.
 */
public enum Role {
    USER,
    /**
     * PlayerDirectory.isAdmin grants elevation only for this constant.
     */
    ADMIN
}
