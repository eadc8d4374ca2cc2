/*
 * Checks tax period settlement. The admin's preview reports the refund total without paying
 * anything. Settling now pays alice's refund once, and a second settle finds nobody. A stored
 * period start moved 70 days back makes the timer settle two missed periods, each billing wealth
 * tax. Both tests start from TAXED, which leaves alice with one taxed sale.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 53: the admin previews and settles the tax period now; the timer catches up missed periods with wealth tax. */
class Job53TaxSettlementTest {
    @TempDir
    Path dir;

    /**
     * The shared opening: an op admin, plus alice with a client, who buys land and sells 64
     * diamonds for 629 market tax.
     */
    private static final String[] TAXED = {"join boss op", "client alice", "join alice", "alice /땅 구매",
            "hold alice minecraft:diamond 64", "alice /판매"};

    @Test
    void previewChangesNothingAndSettleNowPaysOnce() throws Exception {
        // alice checks her balance after the preview and again after the first settle, so the two
        // balance lines differ only by what that settle paid.
        String out = ConsoleRun.run(dir.resolve("world"), concat(TAXED, "boss /관리 월말정산 미리보기", "alice /돈",
                "boss /관리 월말정산 지금", "alice /돈", "boss /관리 월말정산 지금", "alice /국세청 정산"));
        assertTrue(out.contains("[boss] chat: [유토피아] 정산 미리보기: 1명 · 환급 합계 186원"), out);
        assertTrue(out.contains("[boss] chat: [유토피아] alice · 세금 629원 · 환급 186원 · 상계 0원 · 지급 186원"), out);
        // 500 welcome money + 11,955 from the sale, then the 186 refund; a second run pays nobody.
        assertTrue(out.contains("[alice] chat: [유토피아] 잔액: 12,455 (1만 2,455)원"), out);
        // 12,455 + 186 refund = 12,641.
        assertTrue(out.contains("[alice] chat: [유토피아] 잔액: 12,641 (1만 2,641)원"), out);
        assertTrue(out.contains("[boss] chat: [유토피아] 정산했습니다: 0명 · 환급 합계 0원"), out);
        assertTrue(out.contains("정산 · 세금 629원 · 환급 186원"), out);
    }

    @Test
    void timerSettlesMissedPeriodsWithWealthTax() throws Exception {
        Path world = dir.resolve("world");
        // Base = the active players' median assets (boss's 500), so alice's assets pass three times the base.
        ConsoleRun.config(world, "[taxOffice]\nwealthMinBase = 0\n");
        ConsoleRun.run(world, TAXED);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("utopia/utopia.db"));
             PreparedStatement ps = c.prepareStatement("INSERT OR REPLACE INTO kv(key, value) VALUES ('taxoffice.periodStart', ?)")) {
            // Moves the stored period start 70 days back, at 86,400,000 milliseconds per day.
            ps.setLong(1, System.currentTimeMillis() - 70 * 86_400_000L);
            // One changed row must be reported, so the key is in place for the next run.
            assertEquals(1, ps.executeUpdate());
        }
        String out = ConsoleRun.run(world, "client alice", "join alice", "tick 1201");
        // Two whole months passed since the stored start: each is settled, each bills wealth tax.
        assertTrue(out.contains("[Utopia] 재산세 2명"), out);
        // Splitting on the toast prefix yields one more piece than there are toasts, hence the
        // minus one. alice's client must show exactly two.
        assertEquals(2, out.split("\\[client] toast: 재산세 / ").length - 1, out);
    }

    /**
     * Returns a new array holding a followed by b. TAXED itself is never changed, so both tests
     * can reuse it.
     */
    private static String[] concat(String[] a, String... b) {
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
