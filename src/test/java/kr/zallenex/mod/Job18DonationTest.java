/*
 * Donates by command, including an amount larger than the wallet and a zero amount. It then
 * donates again through the hub's donation app and its confirm dialog, and checks the wallet, the
 * treasury report and the audit rows.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: /기부 and the donation app move money to the treasury with an audit; bad amounts and short funds are refused. */
class Job18DonationTest {
    @TempDir
    Path dir;

    @Test
    void donationsReachTreasury() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client player1", "join player1", "join boss op",
                "player1 /기부 50", "player1 /기부 국고 10000000", "player1 /기부 0",
                "player1 /허브", "tick 6", "press K", "click 0", "type 200", "click 기부하기", "click 기부", "screen",
                "player1 /돈", "boss /관리 재무", "boss /관리 감사 donation.treasury");
        assertTrue(ConsoleRun.reply(out, "player1 /기부 50").contains("50원을 기부했습니다. 고맙습니다!"), out);
        assertTrue(ConsoleRun.reply(out, "player1 /기부 국고 10000000").contains("잔액이 부족합니다."), out);
        assertTrue(ConsoleRun.reply(out, "player1 /기부 0").contains("금액이 올바르지 않습니다."), out);
        assertTrue(ConsoleRun.reply(out, "click 기부하기").contains("ConfirmScreen \"기부할까요?\""), out);
        assertTrue(ConsoleRun.reply(out, "screen").contains("200원을 기부했습니다. 고맙습니다!"), out);
        // 500 − 50 − 200 donated = 250, and the treasury holds the same 250 because the two
        // refused donations moved nothing.
        assertTrue(ConsoleRun.reply(out, "player1 /돈").contains("잔액: 250원"), out);
        assertTrue(ConsoleRun.reply(out, "boss /관리 재무").contains("국고 250원"), out);
        String audit = ConsoleRun.reply(out, "boss /관리 감사 donation.treasury");
        assertTrue(audit.contains("player1  donation.treasury  TREASURY  amount=200") && audit.contains("amount=50"), audit);
    }
}
