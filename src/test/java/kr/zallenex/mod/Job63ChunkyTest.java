/*
 * Drives the chunk pre-generation commands with an op online, then reopens the same world with the
 * dashboard to read the saved state. The script moves through idle, forced, auto, paused and held.
 * The dashboard's chunk endpoint must report HELD and list every action as audited.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 63: an admin forces Chunky pre-generation while online, returns it to auto (paused, occupied) and holds it; the hold and progress survive a restart. */
class Job63ChunkyTest {
    /**
     * Captures the finished region count and chunk count from the running status line; group 2 is
     * the chunk count.
     */
    private static final Pattern RUNNING = Pattern.compile("청크 생성: 생성 중 · 구역 \\S+ · 완료 (\\d+)구역 (\\d+)청크");

    @TempDir
    Path dir;

    @Test
    void forceAutoHoldAndKeep() throws Exception {
        Path world = dir.resolve("world");
        // The status first waits for players to leave. The forced start runs 40 ticks with boss
        // online, auto then pauses because someone is online, and 멈춤 holds it.
        String out = ConsoleRun.run(world, "join boss op", "boss /관리 청크생성 상태", "boss /관리 청크생성 지금", "tick 40",
                "boss /관리 청크생성 상태", "boss /관리 청크생성 자동", "tick 20", "boss /관리 청크생성 상태",
                "boss /관리 청크생성 멈춤", "boss /관리 청크생성 상태");
        assertTrue(out.contains("청크 생성: 접속자 대기") && out.contains("지금 청크 생성을 시작합니다."), out);
        Matcher m = RUNNING.matcher(out);
        assertTrue(m.find() && Long.parseLong(m.group(2)) > 0, "forced, it generates with a player online");
        assertTrue(out.contains("청크 생성: 일시정지 (접속자 있음)"), "auto pauses while someone is online");
        assertTrue(out.contains("청크 생성을 멈췄습니다.") && out.contains("청크 생성: 멈춤"), out);

        Dashboard web = Dashboard.on(world, "");
        ConsoleRun.run(world, "console /관리 설정 대시보드 admin pw", (ConsoleRun.Aside) () -> {
            web.login("admin", "pw");
            String body = web.get("/api/chunky").body();
            // The dashboard run is a fresh start on the same world, so HELD here shows the hold
            // was saved.
            assertTrue(body.contains("\"state\":\"HELD\""), body);
            // Every state change must appear in the body as an audited action.
            for (String action : new String[] {"chunky.force", "chunky.start", "chunky.pause", "chunky.auto", "chunky.hold"})
                assertTrue(body.contains("\"action\":\"" + action + "\""), action + " in " + body);
        });
    }
}
