/*
 * Reasons a ledger transfer can fail, carried by TransferResult.
 */
package kr.zallenex.core.money;

public enum TransferError {
    INVALID_AMOUNT,
    SAME_ACCOUNT,
    NO_ACCOUNT,
    INSUFFICIENT_FUNDS,
    OVERFLOW,
    DUPLICATE
}
