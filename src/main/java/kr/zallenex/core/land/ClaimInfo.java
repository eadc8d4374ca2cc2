package kr.zallenex.core.land;

/**
 * 등록된 땅 하나 (불변 스냅샷).
 *
 * @param id        클레임 고유 ID
 * @param key       청크 키
 * @param yMin      커버 구간 최소 Y (포함).
 * @param yMax      커버 구간 최대 Y (포함).
 * @param ownerType 소유 유형
 * @param ownerId   소유자 ID 문자열
 * @param salePrice 매물 판매 가격. null = 매물 아님.
 * @param createdAt 등록 시각 (ms)
 */
public record ClaimInfo(
        long id,
        ChunkKey key,
        int yMin,
        int yMax,
        OwnerType ownerType,
        String ownerId,
        Long salePrice,
        long createdAt
) {

    /** 세로 전 구간을 뜻하는 Y 경계값. */
    public static final int Y_ANY_MIN = -2048;
    /**
     * -2048 to 2047 inclusive spans 4096 levels.
     */
    public static final int Y_ANY_MAX = 2047;

    public ClaimInfo {
        // yMin == yMax is allowed and covers one level.
        if (yMax < yMin) {
            throw new IllegalArgumentException("높이 구간 오류: " + yMin + "~" + yMax);
        }
    }

    public boolean contains(int y) {
        return y >= yMin && y <= yMax;
    }

    public int height() {
        // Both ends are inclusive; a range of 0 to 15 gives 16.
        return yMax - yMin + 1;
    }

    public boolean fullHeight() {
        // The <= and >= comparisons mean a range wider than the bounds also counts as full height.
        return yMin <= Y_ANY_MIN && yMax >= Y_ANY_MAX;
    }

    public ParcelRef ref() {
        return new ParcelRef(id, key, yMin, yMax);
    }

    /** 매물 상태만 바꾼 복사본. */
    public ClaimInfo withSalePrice(Long price) {
        return new ClaimInfo(id, key, yMin, yMax, ownerType, ownerId, price, createdAt);
    }

    /**
     * 소유자와 등록 시각을 바꾼 복사본. 매물 상태는 해제된다.
     */
    public ClaimInfo withOwner(OwnerType type, String owner, long createdAt) {
        // The sale price is reset to null, so a change of owner always takes the claim off sale.
        return new ClaimInfo(id, key, yMin, yMax, type, owner, null, createdAt);
    }

    /**
     * 커버 구간만 바꾼 복사본. 소유자·매물 상태는 그대로 유지된다.
     */
    public ClaimInfo withRange(int newYMin, int newYMax) {
        return new ClaimInfo(id, key, newYMin, newYMax, ownerType, ownerId, salePrice, createdAt);
    }
}
