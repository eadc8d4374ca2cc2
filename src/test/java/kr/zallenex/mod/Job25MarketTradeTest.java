/*
 * Sells by the inventory tooltip hotkey and by command, and buys on the item screen, each refused
 * off the player's land. A second test checks that a refused sale over the daily limit returns the
 * items. A third checks that a sale worth 0 after tax names the quantity that would pay.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 25: players sell by hotkey and command and buy from the item screen, only on their own land. */
class Job25MarketTradeTest {
    @TempDir
    Path dir;

    @Test
    void hotkeyCommandAndScreenTradesOnOwnLand() throws Exception {
        // The first V press comes before /땅 구매 and is refused with a toast; the second, after the
        // purchase, sells one cobblestone.
        String out = ConsoleRun.run(dir.resolve("world"), "client player1", "join player1", "tick 5",
                "hold player1 cobblestone 10", "key key.inventory", "tick 2", "hover 140 185", "screen",
                "press V", "sleep 100", "tick 2", "player1 /땅 구매", "sleep 300", "press V", "sleep 100", "tick 2", "press ENTER", "tick 2",
                "press ESCAPE", "player1 /판매 3",
                "player1 /상점", "tick 5", "click 0", "type cobble", "tick 2", "clickat 120 115", "tick 3",
                "click 사기", "sleep 100", "tick 2", "click 확인", "sleep 100", "tick 3", "screen", "player1 /돈");
        assertTrue(out.contains("[V] 1개 팔기 (1원) / [Ctrl + V] 이 칸 10개 팔기"), "the tooltip offers the hotkeys\n" + out);
        assertTrue(out.contains("toast: 거래하지 못했습니다 / 내 땅 안에서만 할 수 있습니다."), out);
        assertTrue(out.contains("toast: 1개 팔았습니다 / 1원을 받았습니다"), out);
        assertTrue(out.contains("3개를 팔아 3원을 받았습니다. (세금 0원)"), out);
        assertTrue(out.contains("1개를 2원에 샀습니다."), out);
        assertTrue(out.contains("잔액: 502원"), "500 + 1 + 3 - 2");
    }

    @Test
    void refusedSaleGivesTheItemsBack() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[market]\ndailySellLimit = 5\n");
        // With a limit of 5, /판매 without a count tries all 10 held and is refused whole. /판매 5
        // then fills the limit, and /판매 1 goes over it.
        String out = ConsoleRun.run(world, "join player1", "tick 2",
                "player1 /땅 구매", "hold player1 cobblestone 10", "player1 /판매", "player1 /판매 5", "player1 /판매 1");
        assertTrue(out.contains("오늘 거래 한도를 넘었습니다."), out);
        assertTrue(out.contains("5개를 팔아 5원을 받았습니다."), "the ten refused items came back");
        assertTrue(out.lastIndexOf("한도를 넘었습니다") > out.indexOf("5개를 팔아"),
                "the limit counts what was sold today");
    }

    /** A sale worth 0 after tax is refused with the smallest quantity that would pay. */
    @Test
    void saleWorthNothingNamesTheQuantityThatPays() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[tax]\nmarketSell = 0.6\n");
        // With a 0.6 sell tax a single cobblestone at 1 is worth nothing, and the reply names 2.
        String out = ConsoleRun.run(world, "join player1", "player1 /땅 구매", "hold player1 cobblestone 1", "player1 /판매 1");
        assertTrue(out.contains("너무 적어서 값이 0원입니다. 2개 이상 팔아 주세요."), out);
    }
}
