/*
 * Reads the credit grade before and after a 50,000 deposit made from a 250,000 welcome grant, then
 * opens the bank app's credit tab to see the same raised grade.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 19: /신용등급 and the bank app's credit tab show grade, score, loan terms and the factors behind them. */
class Job19CreditTest {
    @TempDir
    Path dir;

    @Test
    void savingsRaiseTheGrade() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[welcome]\nmoney = 250000\n");
        String out = ConsoleRun.run(world, "client player1", "join player1", "player1 /신용등급",
                "player1 /은행 입금 50000", "player1 /신용등급",
                "player1 /허브", "tick 6", "press B", "tick 2", "click 신용", "tick 2", "screen");
        String before = ConsoleRun.reply(out, "player1 /신용등급");
        assertTrue(before.contains("신용 5등급 · 700점 · 대출 한도 100% · 이자 100%") && before.contains("기본 700점"), before);
        assertFalse(before.contains("예금 보유"), before);
        // reply would return the first /신용등급 answer, so the second one is cut out between the last
        // such command and the hub command.
        String after = out.substring(out.lastIndexOf("> player1 /신용등급"), out.indexOf("> player1 /허브"));
        assertTrue(after.contains("신용 3등급 · 800점 · 대출 한도 110% · 이자 90%") && after.contains("예금 보유 +100점"), out);
        String tab = ConsoleRun.reply(out, "screen");
        assertTrue(tab.contains("내 신용") && tab.contains("3등급 · 800점") && tab.contains("대출 한도 110% · 이자 90%"), tab);
    }
}
