/*
 * One run covers a player-to-player land sale offered through chat. While an offer is pending a
 * second one is refused, and a decline comes in between. The buyer then sells the same parcel back
 * to the nation after a chat confirmation.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 38: the owner offers the parcel underfoot to a player, who accepts from chat; the new owner then sells it to the nation
 * (the treasury pays from the sale fee and alice's next parcel). */
class Job38SellLandTest {
    @TempDir
    Path dir;

    @Test
    void playerSaleThenNationBuyBack() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[welcome]\nmoney = 10000\n");
        // The order matters: alice's second purchase comes before bob's nation sale, so the
        // treasury has received that payment as well as the fee.
        String out = ConsoleRun.run(world, "join alice", "join bob", "alice /땅 구매", "alice /땅 거래요청 bob 3000",
                "alice /땅 거래요청 bob 3000", "bob chatclick 거절", "alice /땅 거래요청 bob 3000", "bob chatclick 수락",
                "tp alice 20 64 4", "alice /땅 구매", "bob /땅 국가판매", "bob chatclick 확인", "bob /땅 정보", "bob /돈");
        assertTrue(out.contains("[bob] chat: [유토피아] alice 님이 땅을 팔겠다고 합니다: minecraft:overworld 0, 0 · Y 54~74 (21칸) · 3,000원 [수락] [거절]"), out);
        assertTrue(out.contains("[alice] chat: [유토피아] 이미 진행 중인 거래가 있습니다."), "one pending offer per seller");
        assertTrue(out.contains("[alice] chat: [유토피아] bob 님이 거래를 거절했습니다."), out);
        String sold = reply(out, "bob chatclick 수락");
        // 3,000 less a 10% fee of 300 gives alice 2,700, while bob pays the full 3,000.
        assertTrue(sold.contains("[alice] chat: [유토피아] 땅을 팔았습니다. 2,700원을 받았습니다. (수수료 300원)")
                && sold.contains("[bob] chat: [유토피아] 3,000원에 땅을 샀습니다."), sold);
        // The nation's price, 836원, is a quote only. Nothing changes hands until the chat
        // confirmation.
        assertTrue(reply(out, "bob /땅 국가판매").contains("청크 0, 0 (Y 54~74)를 국가에 836원에 팔 수 있습니다."), out);
        assertTrue(reply(out, "bob chatclick 확인").contains("땅을 국가에 팔았습니다."), out);
        assertTrue(reply(out, "bob /땅 정보").contains("빈 땅"), out);
        assertTrue(reply(out, "bob /돈").contains("잔액: 7,836원"), "10,000 - 3,000 + 836");
    }
}
