package kr.zallenex.core.land;

/**
 * 땅 매매 연산 결과.
 *
 * @param code    결과 코드
 * @param price   관련 금액
 * @param claimId 구매 성공 시 claim id (그 외 0)
 */
public record LandResult(Code code, long price, long claimId) {

    /**
     * Callers branch on these codes; only OK counts as success.
     */
    public enum Code {
        OK, NOT_FOR_SALE, ALREADY_OWNER, LIMIT, INSUFFICIENT_FUNDS,
        NOT_OWNER, NO_PARTY, INVALID_PRICE,
        NO_CLAIM, MORTGAGED, TAX_ARREARS, INVALID_NAME, NOT_PARTY_MEMBER,
        /** 조회 이후 칸 기록이 바뀌었다. */
        CLAIM_CHANGED,
        /** 조회한 가격과 실제 금액이 달라졌다. */
        PRICE_CHANGED,
        /** 국고 잔액 부족. */
        TREASURY_INSUFFICIENT_FUNDS,
        // ── 층/구역 정책 ──
        OUT_OF_RANGE, OVERLAP, NO_ROOM, MAX_HEIGHT,
        INVALID_LAYERS, INVALID_RANGE, ON_SALE
    }

    /**
     * claimId is 0 unless a purchase succeeded.
     */
    public LandResult(Code code, long price) {
        this(code, price, 0L);
    }

    public static LandResult of(Code code) {
        return new LandResult(code, 0L, 0L);
    }

    public boolean ok() {
        return code == Code.OK;
    }
}
