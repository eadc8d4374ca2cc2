/*
 * Converts between world ticks and world days, and moves old wall-clock deadlines onto the
 * world-tick timeline at the legacy rate, clamping to the long range when the result overflows.
 */
package kr.zallenex.core.time;

/** 월드 시간 단위. 하루는 24000틱이다 (게임 1일 = 현실 20분). */
public final class WorldTime {
    public static final long TICKS_PER_DAY = 24_000L;
    /** 예전 벽시계 기한의 환산 비율: 현실 1일 = 게임 1일, 곧 현실 3.6초가 1틱. */
    private static final long LEGACY_MS_PER_TICK = 86_400_000L / TICKS_PER_DAY;

    private WorldTime() {}

    /** 틱이 속한 월드 날짜. 음수 틱도 내림한다. */
    public static long day(long tick) {
        // floorDiv rounds toward negative infinity, so tick 23999 is day 0 and tick -1 is day -1
        // (a plain division would give 0).
        return Math.floorDiv(tick, TICKS_PER_DAY);
    }

    public static long days(long days) {
        return days * TICKS_PER_DAY;
    }

    /**
     * 벽시계 기한(ms)을 (nowMs, worldTick) 기준의 월드틱 기한으로 바꾼다. 남은(지난) 현실 일수가 같은
     * 게임 일수로 옮겨지므로 지난 기한은 worldTick 이하가 된다. long 범위를 넘으면 끝값에서 멈춘다.
     */
    public static long fromLegacyDeadline(long deadlineMs, long nowMs, long worldTick) {
        // Dividing each side first keeps the difference far from overflow.
        long ticks = Math.floorDiv(deadlineMs, LEGACY_MS_PER_TICK) - Math.floorDiv(nowMs, LEGACY_MS_PER_TICK);
        // LEGACY_MS_PER_TICK is 86_400_000 / 24_000 = 3600. Example: a deadline one real day after
        // nowMs gives 24_000 ticks, so the result is worldTick plus one world day, and a past
        // deadline subtracts the same way.
        try {
            return Math.addExact(worldTick, ticks);
        } catch (ArithmeticException overflow) {
            // Overflow can only happen in the direction of the sign of ticks, so that sign picks
            // the end to clamp to.
            return ticks > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
    }
}
