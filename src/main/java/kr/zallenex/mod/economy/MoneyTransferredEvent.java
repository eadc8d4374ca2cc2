package kr.zallenex.mod.economy;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

/**
 * 돈 이동이 성공적으로 확정된 뒤 서버 스레드에서 발행하는 Forge 이벤트.
 *
 * <p>{@code reason}은 송금("transfer"), 관리자 지급/회수("admin.give", "admin.take") 등이다.
 * memo는 송금 메모나 관리자 사유다 (없으면 null).
 */
public class MoneyTransferredEvent extends Event {
    /** 보내는 쪽 — 관리자 지급은 null(국고 발신) */
    public final UUID from;
    public final String fromName;
    /** 받는 쪽 — 관리자 회수는 null(국고 수신) */
    public final UUID to;
    public final String toName;
    /**
     * This is the amount moved. send posts the requested amount, not amount plus fee.
     */
    public final long amount;
    /**
     * EconomyEvents notifies only for transfer, admin.give and admin.take. Other reasons only
     * sync.
     */
    public final String reason;
    public final String memo;
    /** 양쪽 변동 후 잔액 — 동기화 패킷 payload */
    public final long fromBalance;
    /**
     * In admin moves, the treasury's balance sits in the slot of the null side, and sync skips it.
     */
    public final long toBalance;

    public MoneyTransferredEvent(
            UUID from, String fromName, UUID to, String toName,
            long amount, String reason, String memo, long fromBalance, long toBalance) {
        this.from = from;
        this.fromName = fromName;
        this.to = to;
        this.toName = toName;
        this.amount = amount;
        this.reason = reason;
        this.memo = memo;
        this.fromBalance = fromBalance;
        this.toBalance = toBalance;
    }
}
