/*
 * Holds one constant, DAYS, set to 30, in a class that cannot be instantiated.
 */
package kr.zallenex.mod.bank;

public final class BankGraph {
    public static final int DAYS = 30;

    private BankGraph() {}
}
