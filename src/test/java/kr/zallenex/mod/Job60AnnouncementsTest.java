/*
 * Runs ConsoleRun scripts and checks that announcements and configured displays reach each
 * player's output. The first test sends one announcement from the admin screen and three through
 * commands, then reads the admin audit reply. The second writes a [display] config section and
 * lets 41 ticks pass, checking the join title, the tab footer and the rotating action bar.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 60: announcements from the admin screen and /관리 공지 · 타이틀 · 액션바; the configured join title, tab list and rotating action bar. */
class Job60AnnouncementsTest {
    @TempDir
    Path dir;

    @Test
    void announcementsReachEveryoneAndAreAudited() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client boss", "join boss op", "join alice",
                "key key.utopia.open_hub", "tick 8", "click 정보", "click 관리", "tick 2", "click 공지 보내기",
                // TITLE -> NOTIFY -> BOTH.
                "click 1", "type 오늘 밤 점검", "click 화면 제목으로", "click 알림으로", "click 14", "click 보내기",
                "boss /관리 공지 |설명만", "boss /관리 공지 &6점검|10시", "boss /관리 액션바 &a환영", "boss /관리 감사 admin");
        assertTrue(out.contains("[client] toast: 공지 / 공지 — 오늘 밤 점검"), out);
        assertTrue(out.contains("[alice] title: §6§l공지") && out.contains("[alice] subtitle: §c오늘 밤 점검"), out);
        // A command body with nothing before the bar has an empty title, so it is refused with a
        // prompt to enter one.
        assertTrue(out.contains("[boss] chat: [유토피아] 제목을 입력해 주세요."), out);
        // The count of two is boss and alice, the players online at that moment.
        assertTrue(out.contains("[boss] chat: [유토피아] 공지를 보냈습니다. (접속자 2명)"), out);
        assertTrue(out.contains("[client] toast: 공지 / 점검 — 10시"), out);
        assertTrue(out.contains("[alice] actionbar: §a환영"), out);
        String audit = ConsoleRun.reply(out, "boss /관리 감사 admin");
        // The audit keeps colour codes in & form rather than §, with the mode BOTH that the screen
        // clicks selected.
        assertTrue(audit.contains("admin.announce  BOTH &6&l공지 | &c오늘 밤 점검") && audit.contains("admin.actionbar  &a환영"), audit);
    }

    @Test
    void configuredDisplaysAreApplied() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[display]\n"
                + "joinTitle = \"&b{player}\"\njoinSubtitle = \"&f접속 {online}명\"\ntabFooter = \"&7바닥글\"\n"
                + "announceSeconds = 1\nannouncements = \"&e하나|&e둘\"\n");
        // At 20 ticks a second, announceSeconds = 1 means 41 ticks cover two rotations, so both
        // entries of the bar-separated list appear.
        String out = ConsoleRun.run(world, "join alice", "tick 41");
        assertTrue(out.contains("[alice] title: §balice") && out.contains("[alice] subtitle: §f접속 1명"), out);
        assertTrue(out.contains("[alice] tab_footer: §7바닥글"), out);
        assertTrue(out.contains("[alice] actionbar: §e하나") && out.contains("[alice] actionbar: §e둘"), out);
    }
}
