/*
 * alice tries to list diamonds at 5,000 in the hub's 장터 app while off her land and is refused,
 * then buys the land and lists them. bob, on his own parcel, searches, opens the listing and buys
 * it, and the two /돈 replies check the fees.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 30: in the 장터 app a seller lists an inventory stack for a fee and another player buys it, paying a buyer fee. */
class Job30PlayerMarketTest {
    @TempDir
    Path dir;

    @Test
    void listOnOwnLandThenAnotherPlayerBuys() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[welcome]\nmoney = 10000\n");
        // bob is moved to 40,64,4 to buy a parcel of his own, and the client switches to bob
        // before his hub opens.
        String out = ConsoleRun.run(world, "client alice", "join alice", "join bob", "give alice diamond 10",
                "alice /허브", "tick 6", "click 돈·경제", "click 장터", "tick 2", "click 팔기",
                // the diamonds are drawn in the second cell of the hotbar row of the sell grid
                "clickat 178 122", "click 7", "type 5000", "click 올리기", "click 1", "tick 1", "screen",
                "alice /땅 구매", "click 올리기", "click 1", "tick 1", "screen",
                "tp bob 40 64 4", "bob /땅 구매", "client bob", "bob /허브", "tick 6", "click 돈·경제", "click 장터", "tick 2",
                "click 4", "type d", "tick 2", "type ia", "tick 2", "screen", "click 5,000원", "screen", "click 1", "tick 2", "screen", "alice /돈", "bob /돈");
        // Each check first cuts the log from a later step, so reply returns the screen dump after
        // that step rather than an earlier one.
        String refused = out.substring(out.indexOf("> screen"));
        assertTrue(reply(refused, "screen").contains("내 땅 안에서만 할 수 있습니다."), refused);
        String listed = out.substring(out.indexOf("> alice /땅 구매"));
        assertTrue(reply(listed, "screen").contains("올렸습니다."), listed);
        // The search keeps its focus through the rebuild each typed letter brings.
        assertTrue(reply(out.substring(out.indexOf("> type ia")), "screen").contains("\"dia\" (focused)"), out);
        String bought = out.substring(out.indexOf("> click 5,000원"));
        assertTrue(reply(bought, "screen").contains("가격 5,000원 + 수수료 150원 = 5,150원"), bought);
        assertTrue(bought.contains("샀습니다."), bought);
        // The listing fee is charged once, for the accepted listing, and bob pays 5,000 + 150 =
        // 5,150 from 10,000, leaving 4,850.
        assertTrue(reply(out, "alice /돈").contains("잔액: 14,900 (1만 4,900)원"), "10,000 - 100 listing fee + 5,000");
        assertTrue(reply(out, "bob /돈").contains("잔액: 4,850원"), out);
    }
}
