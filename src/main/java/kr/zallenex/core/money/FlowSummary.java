package kr.zallenex.core.money;

/** 집계 기간 안의 입금/지출 합계. */
public record FlowSummary(long in, long out) {
}
