/*
 * Checks admin warps and the free spawn command through the console, and also a warp stored in a
 * dimension other than the player's. The second test edits the SQLite file the first run left
 * under utopia/utopia.db. It then runs the world again to see the travel refused and nothing
 * charged.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 48: an admin sets a warp where they stand; players travel there for the warp fee or to spawn for free; the admin deletes it. */
class Job48WarpsSpawnTest {
    @TempDir
    Path dir;

    /**
     * Zero cooldown and zero combat block let travel commands run back to back in one session.
     */
    private Path world() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[travel]\ncooldownSec = 0\ncombatBlockSec = 0\n");
        return world;
    }

    @Test
    void warpAndSpawnTakePlayersThere() throws Exception {
        // bob saves a home on arrival at the warp and another at spawn. The app later lists both
        // positions, even after the warp itself is deleted.
        String out = ConsoleRun.run(world(), "join boss op", "client bob", "join bob",
                "tp boss 30 80 30", "boss /관리 워프 생성 마을", "tp bob 500 64 500", "bob /워프 마을", "bob /홈설정 도착",
                "bob /스폰", "bob /홈설정 처음", "bob /돈", "boss /관리 워프 삭제 마을", "bob /워프 마을",
                "bob /이동", "tick 5", "screen");
        assertTrue(reply(out, "boss /관리 워프 생성 마을").contains("워프를 저장했습니다."), out);
        assertTrue(reply(out, "bob /워프 마을").contains("[bob] chat: [유토피아] 이동했습니다."), out);
        // 500 minus 100 for the warp gives 400; the spawn trip costs nothing.
        assertTrue(out.contains("[bob] chat: [유토피아] 잔액: 400원"), out);
        // Only output after the delete is searched, so this refusal comes from bob's second /워프
        // 마을.
        assertTrue(out.substring(out.indexOf("> boss /관리 워프 삭제")).contains("그런 곳이 없습니다."), out);
        String app = reply(out, "screen");
        assertTrue(app.contains("30, 80, 30") && app.contains("0, 64, 0") && app.contains("워프가 없습니다"), app);
    }

    @Test
    void warpInAnotherDimensionIsRefused() throws Exception {
        Path world = world();
        ConsoleRun.run(world, "join boss op", "boss /관리 워프 생성 지옥문");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("utopia/utopia.db"))) {
            // Every warp row is moved to the nether between runs, so the next run loads a warp in
            // another dimension from the player's.
            c.createStatement().executeUpdate("UPDATE warps SET dim = 'minecraft:the_nether'");
        }
        String out = ConsoleRun.run(world, "join boss", "boss /워프 지옥문", "boss /돈");
        assertTrue(reply(out, "boss /워프 지옥문").contains("[boss] chat: [유토피아] "), out);
        // The balance stays at 500, so the refused warp charged nothing.
        assertTrue(out.contains("잔액: 500원"), out);
    }
}
