package kr.zallenex.core.cash;

/**
 * Outcome of Cash operations. Only OK means the requested money moved.
 */
public enum CashResult {
    OK,
    INSUFFICIENT_FUNDS,
    /** CASH 계정에서의 이체 실패. */
    CASH_SHORT,
    ALREADY_REDEEMED,
    UNKNOWN_CHEQUE,
    INVALID_AMOUNT
}
