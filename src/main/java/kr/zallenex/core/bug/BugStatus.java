package kr.zallenex.core.bug;

/** 버그 게시물 진행 상태. OPEN으로 접수, 관리자 심사에서 둘 중 하나로 전이(되돌리기 없음). */
public enum BugStatus {
    /** 접수 — 심사 대기. */
    OPEN,
    /** 관리자 확정(보상 지급 가능). */
    CONFIRMED,
    /** 관리자 반려. */
    REJECTED
}
