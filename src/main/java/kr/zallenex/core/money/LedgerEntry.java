package kr.zallenex.core.money;

import java.util.UUID;

/**
 * 원장 한 줄의 계정 시점 표현 — 입금 여부를 갖춘다.
 * counterparty는 상대 계정이 플레이어 계정일 때만 채워진다.
 */
public record LedgerEntry(long id, long at, long from, long to, long amount,
        String reason, String memo, UUID counterparty, boolean incoming) {
}
