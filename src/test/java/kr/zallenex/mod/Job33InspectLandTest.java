/*
 * Alice quotes free land, buys it and lists it. Bob then inspects her parcel. The run waits for
 * the location action bar, toggles the border key and walks the hub to the land app's own-land
 * tab. Each check reads the reply after one echoed command.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 33: /땅 정보 and /땅 목록, the location bar, the border toggle and the land app's "mine" tab describe the land. */
class Job33InspectLandTest {
    @TempDir
    Path dir;

    @Test
    void commandsBarBorderAndAppDescribeTheClaim() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client alice", "join alice", "join bob",
                "alice /땅 정보", "alice /땅 구매", "alice /땅 목록", "bob /땅 정보", "tick 10",
                "key key.utopia.land_border", "alice /허브", "tick 6", "click 생활", "click 땅", "tick 2", "click 내 땅", "tick 2", "screen");
        // The free spot quotes 1,005원, and the app later shows the same sum for the single parcel.
        assertTrue(reply(out, "alice /땅 정보").contains("빈 땅 · Y 54~74 (21칸) · 시세 1,005원"), out);
        assertTrue(reply(out, "alice /땅 목록").contains("내 땅 1/64칸\n[alice] chat: #1 overworld (0, 0) Y 54~74 (21칸)"), out);
        assertTrue(reply(out, "bob /땅 정보").contains("alice 님의 땅 · Y 54~74 (21칸)\n[bob] chat: [유토피아] 땅 #1 · Y 54~74 (21칸)"), out);
        String bar = reply(out, "tick 10");
        assertTrue(bar.contains("[alice] actionbar: 내 땅 (alice) · Y 54~74 (21칸)") && bar.contains("[bob] actionbar: alice 님의 땅"), bar);
        // The border key's notice goes to the console client line, not to a named player.
        assertTrue(reply(out, "key key.utopia.land_border").contains("[client] actionbar: 땅 경계 표시를 켰습니다."), out);
        String mine = reply(out, "screen");
        assertTrue(mine.contains("땅 1칸 · 시세 합계 1,005원") && mine.contains("오버월드 0, 0"), mine);
    }
}
