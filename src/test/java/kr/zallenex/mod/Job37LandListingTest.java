/*
 * Alice lists her free parcel for 5천. Bob, as the console client, finds it with the listing
 * command. He then buys it through the hub's land app, confirming on its dialog.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 37: /땅 판매 lists the parcel publicly; another player buys it from the land app's sale tab, the fee going to the treasury. */
class Job37LandListingTest {
    @TempDir
    Path dir;

    @Test
    void listedParcelIsBoughtFromTheApp() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[welcome]\nmoney = 10000\n");
        // The price text 5천 is read as 5,000, as the listing line shows.
        String out = ConsoleRun.run(world, "join alice", "client bob", "join bob", "alice /땅 구매", "alice /땅 판매 5천",
                "bob /땅 매물", "bob /허브", "tick 6", "click 생활", "click 땅", "tick 2", "click 매물", "tick 2",
                "click 사기", "screen", "click 1", "tick 2", "bob /땅 목록", "alice /돈", "bob /돈");
        // The listing line gives the parcel number, owner, dimension, chunk, range, price and a
        // distance word as seen by bob.
        assertTrue(reply(out, "bob /땅 매물").contains("땅 #1 · alice · minecraft:overworld 0, 0 · Y 54~74 · 5,000원 · 가까움"), out);
        String confirm = reply(out, "screen");
        assertTrue(confirm.contains("이 땅을 살까요?") && confirm.contains("5,000원 · 가까움"), confirm);
        assertTrue(reply(out, "bob /땅 목록").contains("#1 overworld (0, 0) Y 54~74 (21칸)"), out);
        // 10,000 + 5,000 − 500 = 14,500, while bob pays the full 5,000.
        assertTrue(reply(out, "alice /돈").contains("잔액: 14,500 (1만 4,500)원"), "the seller gets the price less 10%");
        assertTrue(reply(out, "bob /돈").contains("잔액: 5,000원"), out);
    }
}
