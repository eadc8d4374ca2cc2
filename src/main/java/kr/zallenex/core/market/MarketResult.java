/*
 * Outcome of one buy or sell: a code plus net total, tax, quantity and newbie discount; of()
 * builds failures with all amounts zero, and ok() holds only for OK.
 */
package kr.zallenex.core.market;

/** 시장 거래 결과. */
public record MarketResult(Code code, long total, long tax, int qty, long discount) {
    public enum Code {
        OK, UNKNOWN_ITEM, DISABLED, NO_STOCK, INSUFFICIENT_FUNDS,
        DAILY_LIMIT, INVALID_QTY, PRICE_CHANGED, ZERO_TOTAL,
        NOT_OWN_LAND
    }

    public MarketResult(Code code, long total, long tax, int qty) {
        this(code, total, tax, qty, 0);
    }

    public static MarketResult of(Code code) { return new MarketResult(code, 0, 0, 0); }
    public boolean ok() { return code == Code.OK; }
}
