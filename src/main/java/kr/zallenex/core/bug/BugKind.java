package kr.zallenex.core.bug;

/** 게시물 구분 — 버그와 건의. */
public enum BugKind {
    /** 버그 신고. */
    BUG,
    /** 일반 건의. */
    IDEA
}
