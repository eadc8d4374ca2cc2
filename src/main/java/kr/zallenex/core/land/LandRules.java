package kr.zallenex.core.land;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * 땅 정책 — 구매가 공식(pricing) + 칸 거래 금전 매개변수.
 *
 * @param pricing    가격 산정 설정
 * @param maxChunks  개인 소유 칸 상한
 * @param worldDay   현재 세계 일자
 * @param free       구매 무료
 * @param saleFeePercent 매각 시 세금+수수료(%), 기본 10
 * @param nationBuybackPercent 국가 수용 매입가 비율(%), 기본 80
 */
public record LandRules(LandPricing.Policy pricing, int maxChunks, long worldDay, boolean free,
                        int saleFeePercent, int nationBuybackPercent) {

    /** 기본 매각 수수료율(%). */
    public static final int DEFAULT_SALE_FEE_PERCENT = 10;
    /** 기본 국가 수용 매입 비율(%). */
    public static final int DEFAULT_NATION_BUYBACK_PERCENT = 80;

    public LandRules {
        // Fee and buyback are percentages of a price, so anything outside 0..100 is rejected.
        if (saleFeePercent < 0 || saleFeePercent > 100
                || nationBuybackPercent < 0 || nationBuybackPercent > 100) {
            throw new IllegalArgumentException("땅 거래 비율은 0~100이어야 합니다");
        }
    }

    /** 매각/수용 비율 기본값(10%/80%) 적용. */
    public LandRules(LandPricing.Policy pricing, int maxChunks, long worldDay, boolean free) {
        this(pricing, maxChunks, worldDay, free,
                DEFAULT_SALE_FEE_PERCENT, DEFAULT_NATION_BUYBACK_PERCENT);
    }

    /** 고정가·한도에서 평탄 정책 규칙 생성. 기본가 0이면 무료. */
    public LandRules(long basePrice, int maxChunks) {
        // A base price of 0 makes purchases free; the other rules use their defaults.
        this(LandPricing.Policy.flat(basePrice), maxChunks, 0L, basePrice == 0L);
    }

    public long basePrice() {
        return pricing.basePrice();
    }

    /**
     * 행위 허용 판정.
     *
     * @param actorParty 행위자가 속한 파티 id (Optional.empty()=파티 미소속)
     * @param ownerParty 소유자(플레이어)가 속한 파티 id
     */
    public static boolean allowed(ClaimInfo claim, Map<UUID, TrustLevel> trusts, UUID actor,
                                  Optional<Long> actorParty, Optional<Long> ownerParty, TrustLevel needed) {
        switch (claim.ownerType()) {
            case SERVER:
                // Server land is never allowed, whatever the trust entries say.
                return false;
            case PLAYER:
                if (claim.ownerId().equals(actor.toString())) {
                    return true;
                }
                break;
            case PARTY:
                if (actorParty.isPresent() && claim.ownerId().equals(String.valueOf(actorParty.get()))) {
                    return true;
                }
                // Reaching this point means actorParty is empty or differs from the claim's party,
                // so the check below denies. Trust entries never grant access to a party-owned
                // claim.
                ownerParty = Optional.of(Long.parseLong(claim.ownerId()));
                break;
        }
        // For a player claim, a non-owner must share the owner's party and also hold a trust level
        // covering needed. Optional.equals compares the contained ids.
        if (actorParty.isEmpty() || !actorParty.equals(ownerParty)) {
            return false;
        }
        TrustLevel t = trusts.get(actor);
        return t != null && t.covers(needed);
    }
}
