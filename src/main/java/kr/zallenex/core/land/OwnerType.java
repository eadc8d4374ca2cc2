package kr.zallenex.core.land;

/** 토지 소유 주체 종류. */
public enum OwnerType { PLAYER, PARTY, SERVER }
