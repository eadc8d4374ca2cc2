/*
 * The first test runs alice's first join and opens her inventory. After she leaves, bob sends her
 * 100원 with a note, and then she rejoins. The second test alters the money ledger between two runs
 * on one world and checks who is told.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: the first join pays welcome money and gives the guide book, once; a later join sums up what came in while away. */
class Job3WelcomeTest {
    private static final String WELCOME = "[alice] chat: [유토피아] 유토피아에 오신 것을 환영합니다! 시작 자금 500원을 받았습니다.";

    @TempDir
    Path dir;

    @Test
    void welcomedOnceThenCaughtUp() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client alice", "join alice", "press E", "screen", "press ESCAPE",
                "join bob", "leave alice", "bob /송금 alice 100 밥값", "client alice", "join alice", "alice /돈");
        // A second copy of the greeting would make its first and last indexes differ.
        assertEquals(out.indexOf(WELCOME), out.lastIndexOf(WELCOME), "welcomed once: " + out);
        assertTrue(out.contains("[alice] chat: [유토피아] 처음 7일 동안은 시장에서 하루 500원까지 싸게 살 수 있습니다."), out);
        assertTrue(ConsoleRun.reply(out, "screen").contains("1 item.minecraft.written_book"), out);
        assertTrue(out.contains("[client] toast: 자리를 비운 사이 / 안 읽은 알림 1개 · 돈 1건 · 합계 100원"), out);
        // 500 welcome money plus bob's 100 gives 600.
        assertTrue(out.contains("[alice] chat: [유토피아] 잔액: 600원"), out);
    }

    /** A ledger that no longer sums to zero is reported to admins as they join, and to no one else. */
    @Test
    void adminsAreWarnedOfAnUnbalancedLedger() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.run(world, "join bob");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("utopia/utopia.db"))) {
            // Adding 7 to the newest account's balance leaves the ledger total 7 off.
            c.createStatement().executeUpdate("UPDATE accounts SET balance = balance + 7 WHERE id = (SELECT MAX(id) FROM accounts)");
        }
        // The second run reuses the same world, so it reads the edited database. boss joins as an
        // op.
        String out = ConsoleRun.run(world, "join bob", "join boss op");
        assertTrue(out.contains("[boss] chat: [유토피아] [관리] 돈 장부 합계가 7원 어긋났습니다. 확인해 주세요."), out);
        assertFalse(out.contains("[bob] chat: [유토피아] [관리]"), out);
    }
}
