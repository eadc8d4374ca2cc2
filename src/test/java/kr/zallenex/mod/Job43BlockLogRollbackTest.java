/*
 * Drives one console session where boss and griefer place and break blocks near 500 64 500, then
 * has boss list the nearby change log and roll back only griefer's changes. ConsoleRun.run returns
 * the whole transcript, and reply picks out one command's output. boss then breaks each touched
 * block to see what the rollback left behind.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 43: block changes are logged, an admin lists the ones nearby and rolls back one player's changes. */
class Job43BlockLogRollbackTest {
    @TempDir
    Path dir;

    @Test
    void changesAreLoggedAndOnePlayersAreRolledBack() throws Exception {
        // There are five changes near the two players, and four are griefer's: the stone at 502,
        // the dirt placed and then broken at 504, and boss's own stone broken at 501. boss's three
        // breaks at the end probe each of those spots.
        String out = ConsoleRun.run(dir.resolve("world"), "join boss op", "join griefer",
                "tp boss 500 64 500", "tp griefer 500 64 500", "place boss stone 501 64 501",
                "place griefer stone 502 64 502", "place griefer dirt 504 64 504", "break griefer 504 64 504",
                "break griefer 501 64 501", "tick 20", "boss /관리 기록", "boss /관리 롤백 griefer 10",
                "break boss 501 64 501", "break boss 502 64 502", "break boss 504 64 504");
        String log = reply(out, "boss /관리 기록");
        assertTrue(log.contains("반경 5칸 · 최근 60분 변경 5건") && log.contains("griefer  파괴 stone  (501 64 501)")
                && log.contains("boss  설치 stone  (501 64 501)"), log);
        assertTrue(out.contains("[boss] chat: [유토피아] griefer 님의 변경 4건을 되돌렸습니다."), out);
        // Undoing griefer's break at 501 restores boss's stone there, so boss can break it again.
        assertTrue(reply(out, "break boss 501 64 501").contains("broke minecraft:stone"), "what griefer broke is back");
        // Undoing griefer's placing at 502 leaves air, so there is nothing for boss to break.
        assertTrue(reply(out, "break boss 502 64 502").contains("nothing to break"), "what griefer placed is gone");
        // Undone newest first: the broken dirt comes back, then its placing turns it to air again.
        assertTrue(reply(out, "break boss 504 64 504").contains("nothing to break"), out);
    }
}
