package kr.zallenex.core.market;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 정부 매입 퀘스트: {@code itemId}를 {@code needed}개 납품받고 개당 {@code rewardExact}만큼 보상한다.
 * {@code rewardPerUnit}은 정수 단가다.
 */
public record Quest(
        long id,
        String itemId,
        int needed,
        int delivered,
        long rewardPerUnit,
        long createdAt,
        long expiresWorldTick,
        BigDecimal rewardExact
) {
    /** 정확 보상액이 따로 없을 때 rewardPerUnit을 그대로 정확 보상액으로 쓴다. */
    public Quest(long id, String itemId, int needed, int delivered, long rewardPerUnit,
                 long createdAt, long expiresWorldTick) {
        // With rewardExact equal to rewardPerUnit, rewardFor pays exactly rewardPerUnit per unit.
        this(id, itemId, needed, delivered, rewardPerUnit, createdAt, expiresWorldTick,
                BigDecimal.valueOf(rewardPerUnit));
    }

    /** 누적 보상의 내림값 차이로 이번 납품분 보상을 계산해, 분수 단가의 끝수가 누적되어도 총액이 맞게 한다. */
    public long rewardFor(int quantity) {
        // A quantity of zero is allowed and pays 0.
        if (quantity < 0 || quantity > remaining()) {
            throw new IllegalArgumentException("납품 수량 범위 오류");
        }
        // Example: with rewardExact 1.5, delivered 1 and quantity 1, the payment is floor(3) −
        // floor(1.5) = 2, and two units pay 3 in total.
        BigDecimal before = rewardExact.multiply(BigDecimal.valueOf(delivered));
        BigDecimal after = rewardExact.multiply(BigDecimal.valueOf((long) delivered + quantity));
        return after.setScale(0, RoundingMode.FLOOR)
                .subtract(before.setScale(0, RoundingMode.FLOOR))
                .longValueExact();
    }

    public int remaining() {
        // This never goes negative, even if delivered exceeds needed.
        return Math.max(0, needed - delivered);
    }

}
