package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 58: an admin gives and takes money from the treasury on the money screen and with /관리 머니 · 재무. */
class Job58AdminMoneyTest {
    @TempDir
    Path dir;

    @Test
    void moneyScreenGivesToThePickedPlayer() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client boss", "join boss op", "join alice",
                // Taking 300 fills the empty treasury first.
                "boss /관리 머니 회수 alice 300 벌금", "key key.utopia.open_hub", "tick 8", "click 정보", "click 관리", "tick 2",
                "click 돈 지급·회수", "click 0", "type 100", "click 플레이어 고르기", "tick 2", "type alice",
                // The first cell of the picker, as the tablet maps the window onto the screen.
                "clickat 143 128", "click 지급", "click 확인", "tick 2", "screen", "alice /돈");
        // alice had 500; taking 300 leaves 200 and puts 300 in the treasury.
        assertTrue(out.contains("[boss] chat: [유토피아] alice 님에게서 300원을 회수했습니다. (잔액 200원)"), out);
        String screen = out.substring(out.lastIndexOf("[screen] AdminMoneyScreen"));
        assertTrue(screen.contains("대상: alice") && screen.contains("처리했습니다."), screen);
        // The 200 left after the take plus the 100 given on the screen.
        assertTrue(out.contains("[alice] chat: [유토피아] 잔액: 300원"), out);
    }

    @Test
    void payoutsNeedTheTreasuryAndResetWipesBalances() throws Exception {
        // Taking 200 from alice leaves only 200 in the treasury.
        String out = ConsoleRun.run(dir.resolve("world"), "join boss op", "join bob", "join alice",
                "boss /관리 머니 회수 alice 200", "boss /관리 머니 전체지급 100", "bob /돈",
                "boss /관리 머니 접속자지급 50 이벤트", "boss /관리 재무", "boss /관리 머니 회수 bob 99999",
                "boss /관리 머니 초기화 확인", "bob /돈");
        // Three players at 100 need 300 from a treasury of 200: nobody is paid.
        assertTrue(out.contains("[boss] chat: [유토피아] 국고가 부족합니다: 필요 300원, 국고 200원"), out);
        assertTrue(out.contains("[bob] chat: [유토피아] 잔액: 500원"), out);
        // 50 each to three online players costs 150, leaving 50 in the treasury, as /관리 재무 then
        // reports.
        assertTrue(out.contains("[boss] chat: [유토피아] 3명에게 50원씩 지급했습니다."), out);
        assertTrue(out.contains("[boss] chat: [유토피아] 국고 50원 · 비축선 "), out);
        // bob's 550 is the 500 he started with plus the 50 event payment.
        assertTrue(out.contains("[boss] chat: [유토피아] bob 님의 잔액이 부족합니다: 회수 99,999원, 지갑 550원"), out);
        assertTrue(out.contains("[boss] chat: [유토피아] 모든 잔액을 초기화했습니다."), out);
        // After the reset even bob reads 0.
        assertTrue(out.contains("[bob] chat: [유토피아] 잔액: 0원"), out);
    }
}
