/*
 * Opens the bank from a placed ATM block and makes a 300 term deposit through its screen and a 100
 * one by command. A second test checks the refusals for a short wallet, an unknown term and a
 * sixth open deposit.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 21: the bank opens from an ATM and by command, and takes locked term deposits from the wallet. */
class Job21BankDepositTest {
    @TempDir
    Path dir;

    @Test
    void atmOpensTheBankAndBothRoutesOpenTermDeposits() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"),
                "client player1", "join player1", "tick 5",
                "place player1 utopia:atm 2 64 2", "use player1 2 64 2", "tick 5", "sleep 100",
                "click 12", "type 300", "click 예금하기", "click 1", "sleep 100", "tick 3", "screen",
                "player1 /은행 예금 \"1일\" 100", "player1 /돈");
        assertTrue(out.contains("[client] screen: BankScreen \"은행\""), out);
        assertTrue(out.matches("(?s).*text @\\d+,\\d+ 정기예금에 들었습니다\\..*"), "the screen's deposit is answered");
        assertTrue(out.contains("내 예금 (1/5)"), "the screen lists the open deposit");
        assertTrue(out.contains("[player1] chat: [유토피아] 정기예금에 들었습니다."), "the command opens a second one");
        // 500 − 300 − 100 leaves 100 in the wallet.
        assertTrue(out.contains("잔액: 100원"), "both principals left the wallet");
    }

    @Test
    void refusesShortWalletsUnknownTermsAndTooManyDeposits() throws Exception {
        // This run has no client, so every step is a chat command and only the chat replies are
        // checked.
        String out = ConsoleRun.run(dir.resolve("world"), "join player1", "tick 2",
                "player1 /은행 입금 1000", "player1 /은행 예금 \"2일\" 100",
                "player1 /은행 입금 10", "player1 /은행 입금 10", "player1 /은행 입금 10", "player1 /은행 입금 10",
                "player1 /은행 입금 10", "player1 /은행 입금 10", "player1 /돈");
        assertTrue(out.contains("지갑 잔액이 부족합니다."), out);
        assertTrue(out.contains("없는 예금 기간입니다."), out);
        assertTrue(out.contains("정기예금 개수 한도에 닿았습니다."), "the sixth deposit is over termMaxOpen");
        // Five deposits of 10 take 50 of the 500; the 1,000 deposit, the unknown term and the
        // sixth deposit take nothing.
        assertTrue(out.contains("잔액: 450원"), "only five deposits took money");
    }
}
