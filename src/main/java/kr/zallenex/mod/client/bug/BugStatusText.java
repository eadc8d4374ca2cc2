/*
 * Maps a BugStatus to a translatable label key and an ARGB color that both bug screens use for
 * status chips and verdict lines.
 */
package kr.zallenex.mod.client.bug;

import java.util.Locale;

import kr.zallenex.core.bug.BugStatus;

import net.minecraft.network.chat.Component;

/** 제보 상태의 표시 이름과 색. */
final class BugStatusText {
    private BugStatusText() { }

    static Component label(BugStatus status) {
        // The key is the lower-cased enum name after utopia.bug.status., so CONFIRMED becomes
        // utopia.bug.status.confirmed.
        return Component.m_237115_("utopia.bug.status." + status.name().toLowerCase(Locale.ROOT));
    }

    static int color(BugStatus status) {
        return switch (status) {
            case OPEN -> 0xFFF2C94C;
            case CONFIRMED -> 0xFF46A758;
            case REJECTED -> 0xFFE5484D;
        };
    }
}
