/*
 * Turns world-tick spans into localized duration text, where each 1000 ticks count as 60 shown
 * minutes and a remainder rounds up to a whole minute. deadline chooses the remaining or passed
 * wording.
 */
package kr.zallenex.mod.bank;

import net.minecraft.network.chat.Component;

/** 세계 시간 deadline을 플레이어 화면의 짧은 기간 문구로 바꾼다. */
public final class BankTimeText {
    private static final long MINUTES_PER_HOUR = 60L;
    private static final long HOURS_PER_DAY = 24L;

    private BankTimeText() {}

    public static Component deadline(long deadlineTick, long worldTick) {
        // A deadline equal to worldTick counts as passed.
        return deadlineTick > worldTick
                ? Component.m_237110_("utopia.bank.deadline.remaining",
                        new Object[] {duration(deadlineTick - worldTick)})
                : Component.m_237115_("utopia.bank.deadline.passed");
    }

    public static Component duration(long ticks) {
        long fullMinutes = ticks / 1000L;
        long tickRemainder = ticks % 1000L;
        // Ceiling division of the remainder. Example: 1500 ticks gives 60 + (30000 + 999) / 1000 =
        // 90 minutes, shown as 1 hour 30 minutes. A single tick gives 1 minute.
        long minutes = fullMinutes * MINUTES_PER_HOUR
                + (tickRemainder * MINUTES_PER_HOUR
                + 1000L - 1L)
                / 1000L;
        long days = minutes / (MINUTES_PER_HOUR * HOURS_PER_DAY);
        long hours = (minutes / MINUTES_PER_HOUR) % HOURS_PER_DAY;
        long remainingMinutes = minutes % MINUTES_PER_HOUR;

        // Do not render a zero duration for a non-zero tick remainder below the displayed unit.
        if (days > 0L || minutes == 0L) return hours == 0L
                ? Component.m_237110_("utopia.bank.duration.days", new Object[] {days})
                : Component.m_237110_("utopia.bank.duration.days_hours", new Object[] {days, hours});
        if (hours > 0L) return remainingMinutes == 0L
                ? Component.m_237110_("utopia.bank.duration.hours", new Object[] {hours})
                : Component.m_237110_(
                        "utopia.bank.duration.hours_minutes", new Object[] {hours, remainingMinutes});
        // Reached only for under one hour.
        return Component.m_237110_("utopia.bank.duration.minutes", new Object[] {remainingMinutes});
    }
}
