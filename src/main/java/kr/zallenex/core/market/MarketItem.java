package kr.zallenex.core.market;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 아이템 1종의 상태 스냅샷.
 *
 * @param itemId           레지스트리 ID
 * @param basePrice        구매 기준가(원)
 * @param sellBasePrice    판매 기준가(원)
 * @param stock            현재 재고
 * @param targetStock      기준 재고
 * @param buyEnabled       구매 허용
 * @param sellEnabled      판매 허용
 * @param postedBuy        공표된 구매가(없으면 null — 재고로 계산)
 * @param postedSell       공표된 판매가(없으면 null — 재고로 계산)
 * @param postedNeutralBuy 공표된 중립 구매가
 * @param priceVersion     공표가 버전
 */
public record MarketItem(String itemId, long basePrice, long sellBasePrice, long stock,
                         long targetStock, boolean buyEnabled, boolean sellEnabled,
                         BigDecimal postedBuy, BigDecimal postedSell,
                         BigDecimal postedNeutralBuy, long priceVersion) {
    /**
     * Posted prices stay null and the version stays 0, so unit prices come from MarketMath.
     */
    public MarketItem(String itemId, long basePrice, long sellBasePrice, long stock,
            long targetStock, boolean buyEnabled, boolean sellEnabled) {
        this(itemId, basePrice, sellBasePrice, stock, targetStock, buyEnabled, sellEnabled, null, null, null, 0L);
    }
    /** 판매 기준가를 구매 기준가와 같게 둔다. */
    public MarketItem(String itemId, long basePrice, long stock, long targetStock,
            boolean buyEnabled, boolean sellEnabled) {
        this(itemId, basePrice, basePrice, stock, targetStock, buyEnabled, sellEnabled);
    }

    /**
     * longValueExact throws ArithmeticException if a posted price has a fraction or does not fit
     * in a long.
     */
    public long sellUnit() {
        return postedSell == null ? MarketMath.sellUnit(sellBasePrice, stock, targetStock)
                : postedSell.longValueExact();
    }
    public long buyUnit() {
        return postedBuy == null ? MarketMath.buyUnit(basePrice, stock, targetStock)
                : postedBuy.longValueExact();
    }
    /**
     * Any fraction in the posted price is kept; only the computed price is a whole number.
     */
    public BigDecimal buyExact() {
        return postedBuy == null ? BigDecimal.valueOf(buyUnit()) : postedBuy;
    }
    public BigDecimal sellExact() {
        return postedSell == null ? BigDecimal.valueOf(sellUnit()) : postedSell;
    }

    /** 참조가. 공표 구매가가 있으면 그것을 1.25로 나눈 값(최소 1)이다. */
    public long price() {
        // Example: a posted 100 gives 80, 101 gives 80.8, rounded to 81, and 0.5 gives 0, raised
        // to 1.
        return postedBuy == null
                ? MarketMath.price(basePrice, stock, targetStock)
                : Math.max(1L, postedBuy.divide(new BigDecimal("1.25"),
                        0, RoundingMode.HALF_UP).longValueExact());
    }
}
