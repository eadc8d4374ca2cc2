/*
 * Drives one console session in which player1 holds the info-overlay key twice and checks each HUD
 * screen dump. The first hold is on unowned ground at the start. The second comes after buying the
 * parcel at 40,64,40. A final tick after the release checks that the balance line is gone.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: holding the info key shows balance, unread count, the land underfoot and open quests; letting go hides it. */
class Job14InfoHudTest {
    @TempDir
    Path dir;

    @Test
    void heldKeyShowsPersonalInfo() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client player1", "join player1",
                "key key.utopia.info_overlay hold", "tick 1", "screen", "key key.utopia.info_overlay release",
                "tp player1 40 64 40", "player1 /땅 구매",
                "key key.utopia.info_overlay hold", "tick 2", "screen", "key key.utopia.info_overlay release", "tick 1");
        String free = ConsoleRun.reply(out, "screen");
        assertTrue(free.contains("잔액 500원") && free.contains("안 읽은 알림 0") && free.contains("열린 의뢰"), free);
        assertTrue(free.contains("빈 땅 · Y"), free);
        // The second dump is found from the last screen command, so the ownership check cannot
        // match the first, unowned one.
        String owned = out.substring(out.lastIndexOf("> screen"));
        assertTrue(owned.contains(" player1 · Y"), owned);
        assertFalse(owned.substring(owned.indexOf("> tick 1")).contains("잔액"), owned);
    }
}
