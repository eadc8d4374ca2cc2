/*
 * Checks homes in one session. Cooldown and combat block are set to zero so that travel commands
 * can follow one another. A fourth new name is refused at the cap of three, and a rename keeps the
 * home's position. A trip is charged the home fee, and reusing a name overwrites instead of
 * counting against the cap. A deleted home is gone from travel and from the app list.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 47: homes are saved up to the cap, renamed, travelled to for the home fee, overwritten and deleted. */
class Job47HomesTest {
    @TempDir
    Path dir;

    @Test
    void homesAreSavedRenamedVisitedAndDeleted() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[travel]\ncooldownSec = 0\ncombatBlockSec = 0\n");
        // The unnamed home, 광산 and 둘 fill the cap, so 셋 is refused. The later unnamed /홈설정 at 0 64
        // 0 overwrites the first home, which is why 100, 70, 100 disappears.
        String out = ConsoleRun.run(world, "client alice", "join alice",
                "tp alice 100 70 100", "alice /홈설정", "tp alice 200 70 -50", "alice /홈설정 광산", "alice /홈설정 둘",
                "alice /홈설정 셋", "alice /홈이름변경 \"광산\" \"금광\"", "tp alice 0 64 0", "alice /홈 금광",
                // Overwriting an existing name is not held to the cap.
                "alice /홈설정", "alice /홈삭제 둘", "alice /홈 둘", "alice /돈", "alice /이동", "tick 5", "screen");
        assertTrue(reply(out, "alice /홈설정 셋").contains("홈을 더 만들 수 없습니다."), out);
        assertTrue(reply(out, "alice /홈 금광").contains("[alice] chat: [유토피아] 이동했습니다."), out);
        assertTrue(reply(out, "alice /홈 둘").contains("그런 곳이 없습니다."), out);
        // 500 starting money minus the fee for the one successful trip, to 금광, gives 450. The trip
        // to the deleted 둘 is refused and not charged.
        assertTrue(out.contains("[alice] chat: [유토피아] 잔액: 450원"), out);
        String app = reply(out, "screen");
        // After 둘 is deleted, two of the three slots remain: the overwritten unnamed home and 금광
        // at 200, 70, -50.
        assertTrue(app.contains("홈 2/3") && app.contains("금광") && app.contains("200, 70, -50"), app);
        assertFalse(app.contains("100, 70, 100") || app.contains(" 둘\n"), app);
    }
}
