/*
 * Asks by command for the prices of a known and an unknown item, then searches the market app for
 * cobblestone and opens the first row's item screen.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 24: a player reads an item's prices by command, and browses the market app down to an item's chart screen. */
class Job24MarketBrowseTest {
    @TempDir
    Path dir;

    @Test
    void commandPricesAndAppItemScreen() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client player1", "join player1", "tick 5",
                "player1 /시장 minecraft:cobblestone", "player1 /시장 minecraft:nothing",
                "player1 /상점", "tick 5", "click 0", "type cobble", "tick 2", "screen",
                "clickat 120 115", "sleep 100", "tick 3", "screen");
        assertTrue(out.contains("minecraft:cobblestone · 팔 때 1원 · 살 때 2원 · 재고 1000/1000"), out);
        assertTrue(out.contains("시장에서 다루지 않는 품목입니다."), out);
        // The list slice ends at the clickat step, so the chest check looks only at the filtered
        // list and not at the item screen that follows.
        String list = out.substring(out.indexOf("[screen] MarketAppScreen"), out.indexOf("> clickat"));
        assertTrue(list.contains("물가 100.0%") && list.contains("block.minecraft.cobblestone"), list);
        assertTrue(!list.contains("block.minecraft.chest"), "the search filters the list");
        String item = out.substring(out.indexOf("[screen] MarketItemScreen"));
        // 128 is 64 at the buy price of 2.
        assertTrue(item.contains("살 때 2원") && item.contains("팔 때 1원") && item.contains("64개 묶음 128원"), item);
    }
}
