/*
 * Turns an epoch-millisecond time into a short relative label: now under a minute, whole minutes,
 * whole hours, and from 24 hours on a uuuu-MM-dd date in the system time zone.
 */
package kr.zallenex.mod.client.ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/** 에폭 밀리초 시각 → 상대 시간 표시. 24시간이 넘으면 날짜로 보여 준다. */
public final class TimeAgo {

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("uuuu-MM-dd", java.util.Locale.ROOT)
                    .withZone(ZoneId.systemDefault());

    private TimeAgo() {
    }

    public static Component of(long at) {
        // Future times clamp to 0 and read as now; 7,500 seconds falls in the hours branch as 2.
        long s = Math.max(0, (System.currentTimeMillis() - at) / 1000);
        if (s < 60) {
            return Component.m_237115_("utopia.time.now");
        }
        if (s < 3600) {
            return Component.m_237110_("utopia.time.minutes", s / 60);
        }
        long hours = s / 3600;
        if (hours < 24) {
            return Component.m_237110_("utopia.time.hours", hours);
        }
        return Component.m_237113_(DATE.format(Instant.ofEpochMilli(at)));
    }
}
