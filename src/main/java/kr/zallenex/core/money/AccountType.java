package kr.zallenex.core.money;

/** 회계 계정의 종류. */
public enum AccountType {
    /**
     * Stored in owner_type by name(), so renaming a constant stops matching existing rows.
     */
    PLAYER,
    TREASURY,
    /** 발행원. 잔고 부족이 허용되는 유일한 계정이다. */
    MINT,
    COMPANY,
    PARTY,
    CASH,
    MAIL,
    SAVINGS
}
