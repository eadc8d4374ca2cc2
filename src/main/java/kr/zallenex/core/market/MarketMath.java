/*
 * Prices items on a curve that pulls stock toward a target: the multiplier is sqrt(target / stock)
 * clamped to [0.25, 4], sell is 80% and buy is 125% of that price, and totals sum unit prices one
 * unit at a time. Example: base 100, stock 25, target 100 gives ratio 4, multiplier 2, price 200,
 * sell 160, buy 250.
 */
package kr.zallenex.core.market;

/** 안정 재고로 되돌리는 시장 가격식. */
public final class MarketMath {
    public static final double MIN_MULT = 0.25;
    public static final double MAX_MULT = 4.0;

    private MarketMath() {}

    public static long price(long base, long stock, long targetStock) {
        // Stock of 0 or below is treated as 1, so an empty stock gives the highest ratio and hits
        // the 4x clamp.
        double ratio = (double) targetStock / Math.max(stock, 1);
        double multiplier = Math.max(MIN_MULT, Math.min(MAX_MULT, Math.sqrt(ratio)));
        return Math.max(1, Math.round(base * multiplier));
    }

    public static long sellUnit(long base, long stock, long targetStock) {
        return Math.max(1, (long) Math.floor(price(base, stock, targetStock) * 0.80));
    }

    public static long buyUnit(long base, long stock, long targetStock) {
        return Math.max(1, (long) Math.ceil(price(base, stock, targetStock) * 1.25));
    }

    /** 각 개별 판매 누적을 반영하므로 벌크 할인이 생기지 않는다. */
    public static long sellTotal(long base, long stock, long targetStock, int qty) {
        long total = 0;
        for (int i = 0; i < qty; i++) {
            // Each sold unit is priced as if the previous ones were already added to stock;
            // addExact throws ArithmeticException on overflow, which MarketService turns into a
            // rejected trade.
            total = Math.addExact(total, sellUnit(base, Math.addExact(stock, i), targetStock));
        }
        return total;
    }

    /** 각 개별 구매 소진을 반영하므로 벌크 프리미엄이 생기지 않는다. */
    public static long buyTotal(long base, long stock, long targetStock, int qty) {
        long total = 0;
        for (int i = 0; i < qty; i++) {
            // Each bought unit is priced at stock minus the units already taken, so later units
            // cost more; e.g. base 100, target 100, stock 100, qty 2 gives 125 + 127 = 252.
            total = Math.addExact(total, buyUnit(base, stock - i, targetStock));
        }
        return total;
    }
}
