/*
 * Outcome of a transfer: null error means success; fail gives entryId -1 and zero balances.
 */
package kr.zallenex.core.money;

public record TransferResult(TransferError error, long entryId, long fromBalance, long toBalance) {
    public boolean ok() {
        return error == null;
    }

    static TransferResult fail(TransferError error) {
        return new TransferResult(error, -1, 0, 0);
    }
}
