package kr.zallenex.core.land;

/**
 * 땅 플롯에 대한 신뢰 권한 등급. 상위 등급은 하위 등급을 포함한다.
 */
public enum TrustLevel {
    /** 접근 */
    ACCESS,
    /** 컨테이너 접근 */
    CONTAINER,
    /** 건축 */
    BUILD;

    /** ordinal 이 같거나 높은 등급이면 충족. */
    public boolean covers(TrustLevel needed) {
        // Depends on declaration order. Reordering the constants changes which levels cover which.
        return ordinal() >= needed.ordinal();
    }
}
