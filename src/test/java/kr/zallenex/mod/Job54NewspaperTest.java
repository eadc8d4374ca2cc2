/*
 * Checks the newspaper. An admin publishes issue 1 at once, every client gets a toast, and the
 * issue lists the new neighbour and the tax collected from alice's diamond sale. On a fresh world
 * the weekly scheduler only records its first edition. It publishes the next one once that record
 * is a week old.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 54: an admin publishes the newspaper now, everyone is told, players read the issue; the weekly scheduler. */
class Job54NewspaperTest {
    @TempDir
    Path dir;

    @Test
    void publishedIssueIsAnnouncedAndReadable() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "join boss op", "client alice", "join alice", "alice /땅 구매",
                "hold alice minecraft:diamond 64", "alice /판매", "boss /관리 신문 발행",
                "key key.utopia.open_hub", "tick 8", "click 정보", "click 신문", "tick 2", "screen");
        assertTrue(out.contains("[boss] chat: [유토피아] 신문 제1호를 발행했습니다."), out);
        assertTrue(out.contains("[client] toast: 신문 발행 / 유토피아 신문 제1호가 나왔습니다."), out);
        String paper = out.substring(out.indexOf("[screen] NewsScreen"));
        // 629 is the market tax from the 64-diamond sale, the same figure the tax tests see.
        assertTrue(paper.contains("제1호 · ") && paper.contains("새 이웃: alice") && paper.contains("걷은 세금 629원"), paper);
    }

    @Test
    void schedulerRecordsFirstEditionThenPublishesTheNextOne() throws Exception {
        Path world = dir.resolve("world");
        // The first run stores news.lastEdition without announcing any issue.
        String first = ConsoleRun.run(world, "join alice", "tick 1201");
        assertFalse(first.contains("주간 신문"), first);
        // The recorded edition moves a week back, as if the server had been running since.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("utopia/utopia.db"));
             Statement st = c.createStatement()) {
            // 604,800,000 ms is seven days. Exactly one kv row must change, which also proves that
            // the first run wrote the key.
            assertEquals(1, st.executeUpdate("UPDATE kv SET value = value - 604800000 WHERE key = 'news.lastEdition'"));
        }
        String second = ConsoleRun.run(world, "join alice", "tick 1201");
        assertTrue(second.contains("[Utopia] 주간 신문 1호 발행"), second);
    }
}
