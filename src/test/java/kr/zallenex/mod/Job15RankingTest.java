/*
 * Runs a session with a plain player and an op. It checks that only the op's switch into Creative
 * raises a toast, and that the Tab screen orders players by wealth and lists the op in Survival.
 * It also checks that the audit log records just the op's two mode changes.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: Tab shows the wealth ranking and the admin roster; an OP's game-mode changes are audited, Creative announced. */
class Job15RankingTest {
    @TempDir
    Path dir;

    @Test
    void tabRankingRosterAndGameModeAudit() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client rich15", "join rich15", "join boss op",
                "rich15 /송금 boss 200",
                "gamemode rich15 creative", "gamemode boss creative", "gamemode boss survival",
                "key key.playerlist hold", "tick 1", "screen", "boss /관리 감사");
        assertFalse(ConsoleRun.reply(out, "gamemode rich15 creative").contains("toast"), out);
        assertTrue(ConsoleRun.reply(out, "gamemode boss creative").contains("toast: 관리자 크리에이티브 / boss 님이 크리에이티브 모드로 바꿨습니다."), out);
        assertFalse(ConsoleRun.reply(out, "gamemode boss survival").contains("toast"), out);
        String tab = ConsoleRun.reply(out, "screen");
        // After the 200 transfer, boss holds more than rich15, so boss's row must come first; the
        // trailing newline makes each search match a name at the end of its row.
        assertTrue(tab.contains("부자 순위") && tab.indexOf(" boss\n") < tab.indexOf(" rich15\n"), tab);
        assertTrue(tab.contains("관리자") && tab.contains("서바이벌"), tab);
        String audit = ConsoleRun.reply(out, "boss /관리 감사");
        assertTrue(audit.contains("admin.gamemode  boss  SURVIVAL -> CREATIVE") && audit.contains("CREATIVE -> SURVIVAL"), audit);
        assertFalse(audit.contains("admin.gamemode  rich15"), audit);
    }
}
