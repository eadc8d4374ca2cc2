package kr.zallenex.core.blocklog;

/** 블록 변경 종류. */
public enum BlockAction {
    /** 유저가 블록을 놓음. */
    PLACE,
    /** 유저가 블록을 캠. */
    BREAK
}
