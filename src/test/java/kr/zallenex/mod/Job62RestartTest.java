/*
 * Checks the restart countdown and its scheduling from the web. The first run starts a 5-second
 * restart, lets one joiner be turned away, waits ten real seconds, and expects the titles,
 * restart.flag and a halt before the last command. The second run schedules a restart from the
 * dashboard and cancels it in game. The web then reports nothing pending, and the audit holds both
 * actions.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 62: a restart counts down with titles, turns joiners away, writes restart.flag and halts; the web schedules, the admin cancels. */
class Job62RestartTest {
    @TempDir
    Path dir;

    @Test
    void countdownHaltsThenWebScheduleIsCancelled() throws Exception {
        Path world = dir.resolve("world");
        // A relative path resolves in the process's working directory, so the flag is deleted
        // before and after the run to keep other runs unaffected.
        Path flag = Path.of("restart.flag");
        Files.deleteIfExists(flag);
        try {
            String out = ConsoleRun.run(world, "join boss op", "join bob", "boss /관리 재시작 5 점검", "join carol",
                    (ConsoleRun.Aside) () -> Thread.sleep(10_000), "boss /돈");
            assertTrue(out.contains("[bob] title: §c§l서버 재시작") && out.contains("[bob] chat: §f점검 · §e5초 §f뒤 재시작합니다"), out);
            assertTrue(out.contains("[carol] disconnect: §6서버가 곧 재시작합니다"), out);
            assertTrue(out.contains("[bob] title: §c§l1") && out.contains("서버 재시작: 저장 후 종료"), out);
            assertTrue(Files.exists(flag), "restart.flag is written");
            assertFalse(out.contains("> boss /돈"), "the server halted at zero");
        } finally {
            Files.deleteIfExists(flag);
        }

        Dashboard web = Dashboard.on(world, "");
        String out = ConsoleRun.run(world, "join bob", "console /관리 설정 대시보드 admin pw", (ConsoleRun.Aside) () -> {
            web.login("admin", "pw");
            // A three-second request is answered 400, while the sixty-second one below is
            // accepted.
            assertEquals(400, web.post("/api/restart", "{\"seconds\":\"3\"}").statusCode());
            assertEquals(200, web.post("/api/restart", "{\"seconds\":\"60\",\"reason\":\"패치\"}").statusCode());
            JsonObject status = Dashboard.json(web.get("/api/restart"));
            // More than 50 seconds must remain, since the status is read just after scheduling 60.
            assertTrue(status.get("left").getAsLong() > 50 && status.get("reason").getAsString().equals("패치"), status.toString());
        }, "console /관리 재시작 취소", (ConsoleRun.Aside) () -> {
            // After the in-game cancel, a cancel from the web must report that no restart is
            // scheduled.
            assertTrue(web.post("/api/restart", "{\"cancel\":true}").body().contains("예정된 재시작이 없습니다"));
            String audit = web.get("/api/audit?action=server.restart").body();
            assertTrue(audit.contains("\"actor_name\":\"web:admin\",\"action\":\"server.restart\",\"target\":null,\"detail\":\"60초 · 패치\"")
                    && audit.contains("\"action\":\"server.restart_cancel\""), audit);
        });
        assertTrue(out.contains("[bob] title: §a재시작 취소"), out);
        // A preset length is announced once, not again on the first tick.
        String once = "[bob] chat: §f패치 · §e60초";
        // Equal first and last index means the announcement line appears exactly once.
        assertTrue(out.contains(once) && out.indexOf(once) == out.lastIndexOf(once), out);
    }
}
