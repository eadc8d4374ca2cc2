/*
 * Two scenarios drive the direct-trade window through one console client. The first is a
 * money-for-diamonds trade that settles once both sides are ready and the countdown runs out. The
 * second is a trade cancelled by closing the window. Each check reads the reply printed after one
 * echoed command, and substring narrows the output where a command such as screen or press E
 * repeats.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 32: /거래 asks an online player, who accepts from chat; each side puts up money or items, both mark ready and
 * after the countdown the trade settles. The one client switches between the two players; each switch starts a client
 * without its balance, so a 1원 transfer has the server send it again before a ready click.
 */
class Job32DirectTradeTest {
    @TempDir
    Path dir;

    @Test
    void moneyForItemsAfterBothReady() throws Exception {
        // Asking oneself comes first and must be refused before the real request to bob. Alice
        // then types 100 as her money offer. Bob's client uses slot 46 then slot 0 to move his
        // diamonds into his offer row.
        String out = ConsoleRun.run(dir.resolve("world"), "client alice", "join alice", "join bob", "give bob diamond 5",
                "alice /거래 alice", "alice /거래 bob", "bob chatclick 수락", "click 0", "type 100",
                "client bob", "slot 46", "slot 0", "alice /송금 bob 1", "tick 1", "click 준비",
                "client alice", "bob /송금 alice 1", "tick 1", "click 준비", "tick 1", "screen", "tick 60", "press E", "screen", "alice /돈", "bob /돈");
        assertTrue(reply(out, "alice /거래 alice").contains("자기 자신"), out);
        assertTrue(reply(out, "alice /거래 bob").contains("[bob] chat: [유토피아] alice 님이 직거래를 청했습니다."), out);
        String ready = reply(out, "screen");
        assertTrue(ready.contains("5 item.minecraft.diamond") && ready.contains("3초 뒤 거래합니다"), ready);
        // tick 60 gives the 3-second countdown its 60 ticks to run out, so the settlement message
        // appears in that step's reply.
        assertTrue(reply(out, "tick 60").contains("[alice] chat: [유토피아] bob 님과 거래했습니다."), out);
        String inventory = out.substring(out.indexOf("> press E"));
        assertTrue(reply(inventory, "screen").contains("5 item.minecraft.diamond"), "bob's diamonds are in alice's inventory");
        // 500 each to start, 1원 sent each way (plus a 1원 fee), then 100 from alice to bob.
        assertTrue(reply(out, "alice /돈").contains("잔액: 399원"), out);
        assertTrue(reply(out, "bob /돈").contains("잔액: 599원"), out);
    }

    /** Closing the window cancels the trade for both and hands each offer back. */
    @Test
    void closingReturnsTheOffer() throws Exception {
        // Only bob is the console client here, and he accepts with the command rather than a chat
        // click.
        String out = ConsoleRun.run(dir.resolve("world"), "join alice", "client bob", "join bob", "give bob diamond 5",
                "alice /거래 bob", "bob /거래수락", "slot 46", "slot 0", "screen", "press ESCAPE", "press E", "screen");
        assertTrue(reply(out, "screen").contains("item @133,43 5 item.minecraft.diamond"), "the diamonds are in bob's offer row");
        String closed = reply(out, "press ESCAPE");
        assertTrue(closed.contains("[alice] chat: [유토피아] bob 님이 거래를 취소했습니다.") && closed.contains("[bob] chat: [유토피아] bob 님이 거래를 취소했습니다."), closed);
        // The substring starts at press E, after ESCAPE, so screen shows bob's own inventory with
        // the cancelled offer back in it.
        assertTrue(reply(out.substring(out.indexOf("> press E\n")), "screen").contains("5 item.minecraft.diamond"), out);
    }
}
