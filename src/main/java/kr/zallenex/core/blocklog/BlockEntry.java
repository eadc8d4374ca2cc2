package kr.zallenex.core.blocklog;

import java.util.UUID;

/** 블록 로그 한 줄(불변 값 객체). uuid는 그 행위를 한 플레이어. dim은 RegistryKey 값(예: minecraft:the_nether). */
public record BlockEntry(long at, UUID uuid, String dim, int x, int y, int z, BlockAction action, String state) {}
