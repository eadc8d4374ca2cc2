/*
 * Sends money by command in forms that must be refused, waits out the cooldown, then sends again
 * through the wallet's transfer wizard. The payee's history is read at the end to see both memos
 * arrive.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 17: /송금 with an amount and memo, its refusals and cooldown; the transfer wizard from a wallet row. */
class Job17TransferTest {
    @TempDir
    Path dir;

    @Test
    void commandAndWizardSendMoney() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[welcome]\nmoney = 250000\n");
        // The second transfer of 10 comes straight after the first, so the cooldown refuses it.
        // The 1,100 ms Probe pauses let the cooldown lapse, so the 999999 send is refused for the
        // balance and the wizard's final send can go through.
        String out = ConsoleRun.run(world, "client payer17", "join payer17", "join payee17",
                "payer17 /송금 payee17 1만5천 점심값", "payer17 /송금 payee17 10",
                "payer17 /송금 payer17 10", "payer17 /송금 nobody 10", "payer17 /송금 payee17 abc",
                (ConsoleRun.Probe) () -> Thread.sleep(1100), "payer17 /송금 payee17 999999",
                "payer17 /지갑", "tick 8", "click payee17", "press CTRL+A", "type 40", "click 8", "type 저녁값",
                "click 보내기", (ConsoleRun.Probe) () -> Thread.sleep(1100), "click 보내기", "payee17 /거래내역");
        // The amount is written in Korean number units and read as 15,000; with the 150 fee it
        // leaves 250,000 − 15,150 = 234,850.
        assertTrue(ConsoleRun.reply(out, "payer17 /송금 payee17 1만5천 점심값")
                .contains("payee17 님에게 15,000 (1만 5,000)원을 보냈습니다. 잔액 234,850 (23만 4,850)원 (수수료 150원) [지갑 열기]"), out);
        assertTrue(ConsoleRun.reply(out, "payer17 /송금 payee17 10").contains("잠시 뒤에 다시 보내 주세요."), out);
        assertTrue(ConsoleRun.reply(out, "payer17 /송금 payer17 10").contains("자기 자신에게는 보낼 수 없습니다."), out);
        assertTrue(ConsoleRun.reply(out, "payer17 /송금 nobody 10").contains("그런 플레이어를 찾을 수 없습니다."), out);
        assertTrue(ConsoleRun.reply(out, "payer17 /송금 payee17 abc").contains("금액을 알아볼 수 없습니다."), out);
        assertTrue(ConsoleRun.reply(out, "payer17 /송금 payee17 999999").contains("잔액이 부족합니다."), out);
        assertTrue(ConsoleRun.reply(out, "click payee17").contains("screen: TransferScreen"), out);
        String got = ConsoleRun.reply(out, "payee17 /거래내역");
        assertTrue(got.contains("← payer17  +40  저녁값") && got.contains("← payer17  +15,000  점심값"), got);
    }
}
