/*
 * An op posts a stick quest wanting 5 at 10 each. player1, holding 8 sticks, opens the board,
 * scrolls to the new quest and delivers.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 26: an admin posts a quest and a player delivers to it from the quest board for the reward. */
class Job26QuestTest {
    @TempDir
    Path dir;

    @Test
    void adminPostsAndPlayerDelivers() throws Exception {
        // The quest is numbered 4, after the quests a new world already has; only 5 of the 8
        // sticks are taken, so 500 + 50 = 550.
        String out = ConsoleRun.run(dir.resolve("world"), "client player1", "join boss op", "join player1", "tick 5",
                "boss /관리 의뢰 등록 stick 5 10",
                "hold player1 stick 8", "player1 /의뢰", "tick 5", "sleep 100", "tick 1",
                "scroll 200 120 -1", "scroll 200 120 -1", "scroll 200 120 -1", "screen",
                "click 3", "sleep 100", "tick 3", "screen", "player1 /돈");
        assertTrue(out.contains("의뢰 #4 등록: minecraft:stick 5개 · 보상 10원"), out);
        assertTrue(out.contains("0/5개 · 1개당 10원 · 48시간 남음 · 보유 8개"), out);
        assertTrue(out.contains("5개를 납품하고 50원을 받았습니다."), "only what the quest still needs is taken");
        assertTrue(out.contains("잔액: 550원"), out);
    }
}
