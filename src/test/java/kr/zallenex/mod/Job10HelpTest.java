/*
 * Runs /도움말 once as a plain player and once as an op, then opens the help app. It checks that only
 * the op sees /관리, that the keys page shows the hub key H, and that scrolling reaches the command
 * list.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: /도움말 lists the commands the sender may use with their descriptions; the help app shows the keys and commands. */
class Job10HelpTest {
    @TempDir
    Path dir;

    @Test
    void helpListsWhatEachMayUse() throws Exception {
        // bob joins without op and boss joins with op, and boss's client draws the screens. The
        // three scrolls move the help app from the keys page to its command list.
        String out = ConsoleRun.run(dir.resolve("world"), "join bob", "bob /도움말", "client boss", "join boss op", "boss /도움말",
                "boss /단축키", "tick 6", "screen", "scroll 200 120 -1", "scroll 200 120 -1", "scroll 200 120 -1", "screen");
        String user = reply(out, "bob /도움말");
        assertTrue(user.contains("[bob] chat:   /도움말 - 명령어 목록 보기") && user.contains("[bob] chat:   /의뢰 - 납품 의뢰 앱 열기"), user);
        assertFalse(user.contains("/관리"), user);
        assertTrue(reply(out, "boss /도움말").contains("[boss] chat:   /관리 - 관리자 명령"), out);
        // The first "screen" dump is the keys page: "허브 열기" must be followed by a text line ending
        // in H.
        String keys = reply(out, "screen");
        assertTrue(keys.contains("[screen] HelpAppScreen \"도움말\"") && keys.matches("(?s).*허브 열기\n\\s*text @\\S+ H\n.*"), keys);
        // Only the last "screen" dump, taken after the scrolls, must list the commands, admin ones
        // included.
        String commands = out.substring(out.lastIndexOf("> screen"));
        assertTrue(commands.contains("/단축키") && commands.contains("/관리") && commands.contains("관리자 명령"), commands);
    }
}
