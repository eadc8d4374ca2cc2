package kr.zallenex.core.money;

/** 거래 내역 필터. */
public enum HistoryFilter {
    /**
     * Matches entries where the account is either the sender or the receiver.
     */
    ALL,
    /** 입금 — to_account = 내 계정. */
    IN,
    /** 지출 — from_account = 내 계정. */
    OUT
}
