/*
 * The first test has an op protect and then reclaim the chunk at 300 64 300, and alice buy chunk
 * 0, 0. From inside the run, the dashboard's web API lists her parcel and moves it to chunk 2, 2
 * at Y 60~70. Bob's placements then follow the move. The second test inserts two heightless claims
 * straight into the database between runs. It then checks the heights they get at the next start.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 42: an admin protects and reclaims the spot underfoot; the dashboard lists parcels and moves one; legacy claims get heights at start. */
class Job42AdminLandTest {
    @TempDir
    Path dir;

    @Test
    void protectReclaimAndMoveOnTheWeb() throws Exception {
        Path world = dir.resolve("world");
        // The client is made before the run, but its login waits for the aside, after the command
        // that sets the admin and pw credentials.
        Dashboard web = Dashboard.on(world, "");
        // A one-element array lets the aside hand the move reply out of the lambda.
        String[] moved = new String[1];
        String out = ConsoleRun.run(world, "join boss op", "join alice", "join bob", "boss /관리 설정 대시보드 admin pw",
                "tp boss 300 64 300", "boss /관리 땅 보호구역", "place alice stone 301 65 301", "boss /관리 땅 회수",
                "place alice stone 301 65 302", "tp alice 5 64 5", "alice /땅 구매",
                (ConsoleRun.Aside) () -> {
                    assertEquals(200, web.login("admin", "pw").statusCode());
                    // After the reclaim, alice's parcel is expected as the first row, and the
                    // owner check guards that.
                    JsonObject row = Dashboard.json(web.get("/api/land")).getAsJsonArray("rows").get(0).getAsJsonObject();
                    assertEquals("alice", row.get("owner_name").getAsString(), row.toString());
                    long id = row.get("id").getAsLong();
                    JsonObject parcel = Dashboard.json(web.get("/api/land/parcel?id=" + id));
                    assertTrue(parcel.get("market").getAsLong() > 0, parcel.toString());
                    moved[0] = web.post("/api/land/move", "{\"id\":" + id
                            + ",\"dim\":\"minecraft:overworld\",\"cx\":2,\"cz\":2,\"yMin\":60,\"yMax\":70}").body();
                },
                "place bob stone 6 65 6", "place bob stone 40 65 40");
        assertTrue(reply(out, "boss /관리 땅 보호구역").contains("이 칸을 서버 보호 구역으로 지정했습니다."), out);
        assertTrue(reply(out, "place alice stone 301 65 301").contains("place canceled"), out);
        assertTrue(reply(out, "place alice stone 301 65 302").contains("placed"), "reclaimed land is free");
        // 70 − 60 + 1 = 11 layers.
        assertTrue(moved[0].contains("\"ok\":true") && moved[0].contains("청크 2, 2 · y 60~70(11층)로 저장했습니다"), moved[0]);
        assertTrue(reply(out, "place bob stone 6 65 6").contains("placed"), out);
        // x 40 is in chunk 2 (40 >> 4) and Y 65 is inside 60~70, so the moved claim refuses bob.
        // The old spot at 6 65 6 is free now.
        assertTrue(reply(out, "place bob stone 40 65 40").contains("place canceled"), out);
    }

    /** Claims left without heights by an old version: server land takes the full height, a player's the range around the surface. */
    @Test
    void legacyClaimsGetHeightsAtStart() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.run(world, "join alice");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("utopia/utopia.db"))) {
            // Both rows carry y_min and y_max of 0 with y_pending 1. Alice's is at chunk 10, 10
            // and the server's at 12, 12.
            c.createStatement().executeUpdate("INSERT INTO claims(dim, cx, cz, y_min, y_max, owner_type, owner_id, created_at, y_pending)"
                    + " SELECT 'minecraft:overworld', 10, 10, 0, 0, 'PLAYER', uuid, 0, 1 FROM players WHERE name = 'alice'"
                    + " UNION ALL SELECT 'minecraft:overworld', 12, 12, 0, 0, 'SERVER', 'server', 0, 1");
        }
        // The empty stand-in world's surface is its floor.
        String out = ConsoleRun.run(world, "join bob", "place bob stone 168 -60 168", "place bob stone 200 300 200");
        assertTrue(out.contains("옛 땅 높이 확정 2건"), out);
        // 168 >> 4 = 10 puts this in alice's chunk, and her range starts at Y −64.
        assertTrue(reply(out, "place bob stone 168 -60 168").contains("alice 님의 땅(Y -64~"), out);
        // x and z of 200 fall in chunk 12, the server's claim, so even Y 300 is refused.
        assertTrue(reply(out, "place bob stone 200 300 200").contains("place canceled"), out);
    }
}
