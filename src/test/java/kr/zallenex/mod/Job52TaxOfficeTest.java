/*
 * Checks the tax office. A diamond sale produces market tax, and the summary and payment history
 * show it with an estimated refund. A second test inserts land-tax arrears straight into the
 * database between runs. It then checks the warning chat line and payment through the summary
 * button.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 52: the tax office shows this period's tax with its estimated refund and the taxed ledger lines; arrears are paid there. */
class Job52TaxOfficeTest {
    @TempDir
    Path dir;

    @Test
    void marketTaxShowsInSummaryAndHistory() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client alice", "join alice", "alice /땅 구매",
                "hold alice minecraft:diamond 64", "alice /판매", "alice /국세청",
                "key key.utopia.open_hub", "tick 8", "click 돈·경제", "click 국세청", "tick 2", "click 납부 내역", "tick 2", "screen");
        assertTrue(out.contains("(세금 629원)"), out);
        // Refund: basic 5% + honest 5% + low income 10% + newbie 10% of 629.
        assertTrue(out.contains("기간 · 세금 629원 · 수수료 0원 · 예상 환급 186원"), out);
        assertTrue(out.substring(out.lastIndexOf("[screen] TaxOfficeScreen")).contains("시장세  -629원  minecraft:diamond"), out);
    }

    @Test
    void arrearsAreWarnedAndPaidFromTheSummary() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.run(world, "join alice", "alice /땅 구매");
        // The arrears row is keyed by alice's uuid from the players table, with amount 120 and
        // since_day 0.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("utopia/utopia.db"));
             PreparedStatement ps = c.prepareStatement("INSERT INTO land_tax_arrears(owner_type, owner_id, amount, since_day)"
                     + " SELECT 'PLAYER', uuid, 120, 0 FROM players WHERE name = 'alice'")) {
            ps.executeUpdate();
        }
        String out = ConsoleRun.run(world, "client alice", "join alice", "alice /국세청", "key key.utopia.open_hub", "tick 8",
                "click 돈·경제", "click 국세청", "tick 2", "click 체납 세금 내기 (120원)", "tick 2", "screen", "alice /돈");
        assertTrue(out.contains("[alice] chat: [유토피아] 체납 세금 120원 · 압류된 땅 0칸"), out);
        String paid = out.substring(out.lastIndexOf("[screen] TaxOfficeScreen"));
        // After payment the arrears list is empty, and the 120 appears in the summary as land tax.
        assertTrue(paid.contains("체납 세금이 없습니다") && paid.contains("토지세 120원") && paid.contains("완료했습니다."), paid);
        // 380 is 500 less the 120 arrears, so nothing else was charged across the two runs.
        assertTrue(out.contains("[alice] chat: [유토피아] 잔액: 380원"), out);
    }
}
