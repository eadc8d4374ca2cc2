/*
 * Holds the savings, loan and collateral limits as an immutable record; the shorter constructors
 * fill defaults and the compact constructor rejects out-of-range values. Its arithmetic works in
 * basis points and splits amounts by 10,000 before multiplying, so fee, interest and principal
 * limits avoid long overflow: fees round up, while interest and secured amounts round down.
 */
package kr.zallenex.core.bank;

import kr.zallenex.core.land.LandPricing;

/** Validated bank rates plus collateral rules; rates are in basis points. */
public record BankRules(int savingsRateBps, long savingsDailyCap,
                        int loanRateBps, int loanToValueBps, LandPricing.Policy land,
                        long termTicks, long graceTicks, int maxLoans, int maxChunksPerLoan,
                        long creditLine) {
    private static final int BPS = 10_000;
    public BankRules(int savingsRateBps, long savingsDailyCap,
                     int loanRateBps, int loanToValueBps, LandPricing.Policy land,
                     long termTicks, long graceTicks, int maxLoans, int maxChunksPerLoan) {
        // Defaults to no credit line.
        this(savingsRateBps, savingsDailyCap, loanRateBps, loanToValueBps, land,
                termTicks, graceTicks, maxLoans, maxChunksPerLoan, 0);
    }
    public BankRules(int savingsRateBps, long savingsDailyCap,
                     int loanRateBps, int loanToValueBps, long landValue,
                     long termTicks, long graceTicks) {
        // Prices all land at one flat value and allows one loan of one chunk.
        this(savingsRateBps, savingsDailyCap, loanRateBps, loanToValueBps,
                LandPricing.Policy.flat(landValue), termTicks, graceTicks, 1, 1);
    }
    public BankRules {
        requireRate(savingsRateBps); requireRate(loanRateBps); requireRate(loanToValueBps);
        if (savingsDailyCap < 0 || land == null || termTicks < 1 || graceTicks < 0
                || maxLoans < 0 || maxChunksPerLoan < 1 || creditLine < 0)
            throw new IllegalArgumentException("은행 규칙 범위 오류");
    }

    /**
     * A negative amount becomes zero, so the record's non-negative credit-line rule holds.
     */
    public BankRules withCreditLine(long amount) {
        return new BankRules(savingsRateBps, savingsDailyCap, loanRateBps, loanToValueBps, land,
                termTicks, graceTicks, maxLoans, maxChunksPerLoan, Math.max(0, amount));
    }
    public long landValue() { return land.basePrice(); }

    /**
     * Rounds the fee up by adding one whenever the remainder part is not exact; principal 12,345
     * at 500 bps gives a floor of 617 with 2,500 left over, so 618.
     */
    public static long loanFee(long principal, int rateBps) {
        requireRate(rateBps);
        if (principal < 0) throw new IllegalArgumentException("원금 범위 오류");
        long fee = floorRate(principal, rateBps);
        return principal % BPS * rateBps % BPS == 0 ? fee : fee + 1;
    }
    /**
     * Throws ArithmeticException when principal plus fee exceeds a long.
     */
    public static long loanTotal(long principal, int rateBps) { return Math.addExact(principal, loanFee(principal, rateBps)); }
    // Maximum principal against the base land price.
    long maxPrincipal() { return maxPrincipal(land.basePrice()); }
    /** Scales loan-to-value and loan rate by the given percentages, each capped at 100%. */
    public BankRules withCredit(int ltvPercent, int ratePercent) {
        // Negative percentages count as zero; for example a loan rate of 800 at 150% becomes
        // 1,200, and results above 10,000 are cut to 10,000.
        long ltv = Math.min(BPS, (long) loanToValueBps * Math.max(0, ltvPercent) / 100);
        long rate = Math.min(BPS, (long) loanRateBps * Math.max(0, ratePercent) / 100);
        return new BankRules(savingsRateBps, savingsDailyCap, (int) rate, (int) ltv, land,
                termTicks, graceTicks, maxLoans, maxChunksPerLoan, creditLine);
    }

    /** Secured amount plus credit line, capped so that principal plus interest still fits in a long. */
    public long maxPrincipal(long collateralValue) {
        // The largest principal that still fits in a long once interest is added, computed by
        // quotient and remainder so the multiplication cannot overflow.
        long divisor = BPS + loanRateBps;
        long representable = (Long.MAX_VALUE / divisor) * BPS + Long.MAX_VALUE % divisor * BPS / divisor;
        long secured = floorRate(collateralValue, loanToValueBps);
        // The credit line is added only when there is positive collateral, and the sum stops at
        // Long.MAX_VALUE instead of wrapping.
        long withCredit = collateralValue > 0 ? Math.min(Long.MAX_VALUE - creditLine, secured) + creditLine : secured;
        return Math.min(withCredit, representable);
    }
    /**
     * Daily savings interest on the given amount, rounded down and never more than the daily cap.
     */
    long interestOn(long minimum) { return Math.min(floorRate(minimum, savingsRateBps), savingsDailyCap); }
    private static long floorRate(long amount, int rate) {
        // Splitting the amount into multiples of 10,000 and a remainder keeps amount times rate
        // from overflowing, while giving the same floor as the direct product.
        return amount / BPS * rate + amount % BPS * rate / BPS;
    }
    private static void requireRate(int rate) {
        if (rate < 0 || rate > BPS) throw new IllegalArgumentException("은행 비율 범위 오류: " + rate);
    }
}
