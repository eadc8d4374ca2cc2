/*
 * Sets a 250,000 welcome grant and no transfer cooldown so the two transfers can run back to back.
 * It then checks the balance reply, the first and second history pages, and the wallet app before
 * and after the 나감 click switches its filter.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: /돈, /거래내역 pages and the wallet app (balance, 7-day flows, assets, filtered history). */
class Job16WalletTest {
    @TempDir
    Path dir;

    @Test
    void balanceHistoryAndWalletApp() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[welcome]\nmoney = 250000\n[economy]\ntransferCooldownMs = 0\n");
        String out = ConsoleRun.run(world, "client owner16", "join owner16", "join friend16",
                "owner16 /송금 friend16 12000 점심", "friend16 /송금 owner16 50 거스름",
                "owner16 /돈", "owner16 /거래내역", "owner16 /거래내역 2",
                "owner16 /지갑", "tick 8", "screen", "click 나감", "tick 1", "screen");
        // 250,000 start − 12,000 sent − 120 fee + 50 received = 237,930; total assets show the
        // same value because nothing is deposited.
        assertTrue(ConsoleRun.reply(out, "owner16 /돈").contains("잔액: 237,930 (23만 7,930)원"), out);
        String history = ConsoleRun.reply(out, "owner16 /거래내역");
        assertTrue(history.contains("← friend16  +50  거스름") && history.contains("→ 송금 수수료  -120")
                && history.contains("→ friend16  -12,000  점심") && history.contains("← 시작 자금  +250,000"), history);
        assertTrue(ConsoleRun.reply(out, "owner16 /거래내역 2").contains("거래 내역이 없습니다."), out);
        String wallet = ConsoleRun.reply(out, "screen");
        assertTrue(wallet.contains("[screen] WalletScreen") && wallet.contains("237,930원") && wallet.contains("7일 동안 들어옴 250,050원"), wallet);
        assertTrue(wallet.contains("총자산 237,930원") && wallet.contains("지갑 237,930원 · 예금 0원") && wallet.contains("+50"), wallet);
        // After the 나감 click the last dump holds only outgoing rows, so both incoming amounts must
        // be absent.
        String spent = out.substring(out.lastIndexOf("> screen"));
        assertTrue(spent.contains("-12,000") && spent.contains("-120"), spent);
        assertFalse(spent.contains("+50") || spent.contains("+250,000"), spent);
    }
}
