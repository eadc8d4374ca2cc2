/*
 * Drives one console run through the whole shop-block flow. Alice claims land, places a shop block
 * and loads 20 diamonds at 100원 each, then saves. Bob then opens the shop from the neighbouring
 * spot, buys 16 and tries to break it. The screen command is issued three times, so the output is
 * cut with substring before reply to read the screen dump that follows the wanted step.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 31: the placer of a shop block stocks it and sets item and price; a customer buys from it, even on the owner's
 * claim; others cannot break it.
 */
class Job31ShopBlockTest {
    @TempDir
    Path dir;

    @Test
    void ownerStocksCustomerBuysOthersCannotBreak() throws Exception {
        Path world = dir.resolve("world");
        // Starting money of 10,000 lets bob pay for 16 diamonds.
        ConsoleRun.config(world, "[welcome]\nmoney = 10000\n");
        String out = ConsoleRun.run(world, "client alice", "join alice", "join bob", "give alice diamond 20", "alice /땅 구매",
                "place alice utopia:shop 2 64 2", "use alice 2 64 2",
                // carried diamonds: onto the template cell (drawn at 128,40), then into stock slot 0
                "slot 55", "clickat 130 42", "slot 0", "click 0", "type 100", "click 적용", "tick 1", "screen", "press ESCAPE",
                "tp bob 3 64 3", "client bob", "use bob 2 64 2", "tick 1", "screen", "click 16개", "tick 1", "screen",
                "alice /돈", "bob /돈", "break bob 2 64 2");
        String owner = out.substring(out.indexOf("> click 적용"));
        assertTrue(reply(owner, "screen").contains("재고 20개") && reply(owner, "screen").contains("저장했습니다."), owner);
        String view = out.substring(out.indexOf("> use bob 2 64 2"));
        assertTrue(reply(view, "screen").contains("alice 님의 상점 (판매)") && reply(view, "screen").contains("개당 100원"), view);
        String bought = reply(out, "click 16개") + reply(out.substring(out.indexOf("> click 16개")), "screen");
        assertTrue(bought.contains("샀습니다.") && bought.contains("재고 4개"), bought);
        // Alice's first parcel is free, so she keeps her 10,000. The sale is 16 × 100 = 1,600,
        // less 48 tax, which leaves 1,552 more and makes 11,552. Bob has 10,000 − 1,600 = 8,400.
        assertTrue(reply(out, "alice /돈").contains("잔액: 11,552 (1만 1,552)원"), "1,600 less the 3% shop tax");
        assertTrue(reply(out, "bob /돈").contains("잔액: 8,400원"), out);
        assertTrue(reply(out, "break bob 2 64 2").contains("break canceled\n[bob] actionbar: [유토피아] 내 상점이 아닙니다."), out);
    }
}
