/*
 * Runs one session with three players and switching clients to check a private bug report. alice
 * writes a title and body, and after the 공개 toggle her list shows the report as 비공개. She also
 * opens its detail while it waits. bob's list shows only a placeholder. The console confirms the
 * report with a thanks, which pays alice and toasts her. boss's later rejection of the same report
 * is refused.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 55: a private bug report is seen only by its reporter, who opens its detail; confirming it once pays the reward and tells the reporter. */
class Job55BugReportTest {
    @TempDir
    Path dir;

    @Test
    void privateReportIsConfirmedOnceAndRewarded() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "join boss op", "join bob", "client alice", "join alice",
                "alice /버그제보", "tick 8", "click 제보 쓰기", "type 문이 안 열려요", "click 1", "type 스폰 근처 문",
                "click 공개", "click 보내기", "tick 2", "screen", "click 문이 안 열려요", "tick 3", "screen",
                "client bob", "bob /버그제보", "tick 8", "screen", "client alice",
                "console /관리 버그 확정 1 고마워요", "alice /돈", "boss /관리 버그 반려 1");
        String mine = out.substring(out.indexOf("[screen] BugAppScreen"));
        assertTrue(mine.contains("#1") && mine.contains("비공개") && mine.contains("문이 안 열려요"), mine);
        String detail = out.substring(out.indexOf("[screen] BugDetailScreen"));
        assertTrue(detail.contains("스폰 근처 문") && detail.contains("관리자 확인을 기다리는 중입니다"), detail);
        // bob's part of the transcript is cut between his client switch and the switch back to
        // alice.
        String bobs = out.substring(out.indexOf("> client bob"));
        // Another player sees only that a private report exists, not its title or reporter.
        bobs = bobs.substring(bobs.indexOf("[screen] BugAppScreen"), bobs.indexOf("> client alice"));
        assertTrue(bobs.contains("비공개 제보") && !bobs.contains("문이 안 열려요") && !bobs.contains("alice"), bobs);
        assertTrue(out.contains("[client] toast: 버그 제보가 확정되었습니다 / #1 문이 안 열려요 · 보상 1,000원 · 고마워요"), out);
        // 500 starting money plus the 1,000 reward.
        assertTrue(out.contains("[alice] chat: [유토피아] 잔액: 1,500원"), out);
        // A report that is already confirmed cannot be rejected afterwards.
        assertTrue(out.contains("[boss] chat: [유토피아] 이미 처리된 글입니다."), out);
    }
}
