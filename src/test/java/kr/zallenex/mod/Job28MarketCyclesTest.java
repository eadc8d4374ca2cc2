/*
 * The first start seeds market items, and a second start seeds none. In between, a sale of 64
 * cobblestone pushes stock above its 1,000 target, and 1,000 ticks later stock has moved one step
 * back.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 28: the market seeds its items at the first start, generates quests, and recovers stock each world hour. */
class Job28MarketCyclesTest {
    @TempDir
    Path dir;

    @Test
    void seedsOnceAndRecoversStockHourly() throws Exception {
        Path world = dir.resolve("world");
        String first = ConsoleRun.run(world, "join player1", "tick 2", "player1 /땅 구매",
                "hold player1 cobblestone 64", "player1 /판매", "player1 /시장 minecraft:cobblestone",
                "tick 1000", "player1 /시장 minecraft:cobblestone");
        assertTrue(first.matches("(?s).*시장 품목 [1-9]\\d*개 추가.*"), first);
        assertTrue(first.contains("재고 1064/1000"), first);
        assertTrue(first.contains("재고 1063/1000"), "a world hour later stock moved back toward its target");
        // A run with no commands only starts the same world again, so its log shows how many items
        // the second seeding added.
        String second = ConsoleRun.run(world);
        assertTrue(second.contains("시장 품목 0개 추가"), second);
    }
}
