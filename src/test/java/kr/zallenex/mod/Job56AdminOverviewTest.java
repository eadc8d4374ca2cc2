/*
 * Checks that an op sees the total money supply and the tax rates by command and in the admin
 * app's summary. The two joined players account for the whole supply, and there are no bug
 * reports.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 56: the admin app's economy summary and /관리 경제지표. */
class Job56AdminOverviewTest {
    @TempDir
    Path dir;

    @Test
    void adminSeesMoneySupplyAndTaxRates() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client boss", "join boss op", "join alice",
                "boss /관리 경제지표", "key key.utopia.open_hub", "tick 8", "click 정보", "click 관리", "tick 2", "screen");
        // Two welcome payments of 500 were minted.
        assertTrue(out.contains("[boss] chat: [유토피아] 총 통화량: 1,000원"), out);
        // No config is written, so these are the rates the world starts with.
        assertTrue(out.contains("[boss] chat: [유토피아] 세금: 시장 5% · 거래 0% · 토지 0.5%"), out);
        String app = out.substring(out.indexOf("[screen] AdminAppScreen"));
        assertTrue(app.contains("유통 1,000원 · 물가 100.0% · 플레이어 2명") && app.contains("버그 제보 (0)"), app);
    }
}
