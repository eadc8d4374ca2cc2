/*
 * Checks the dashboard's player list and single-player view after bob has received money, chatted
 * and left. The list must show the role, the balances and the online state. The detail view for
 * bob's uuid must show his balance, his transfer and his chat. Lookups with an unknown uuid or a
 * malformed one give different error codes.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 66: the dashboard lists every registered player with online state and shows one player's role, assets, ledger and chat. */
class Job66PlayerLookupTest {
    @TempDir
    Path dir;

    @Test
    void listAndOnePlayer() throws Exception {
        Path world = dir.resolve("world");
        Dashboard web = Dashboard.on(world, "");
        ConsoleRun.run(world, "join boss op", "join bob", "boss /송금 bob 100", "bob say 안녕하세요", "leave bob",
                "console /관리 설정 대시보드 admin pw", (ConsoleRun.Aside) () -> {
                    web.login("admin", "pw");
                    String list = web.get("/api/players").body();
                    // bob has 600 and is offline after leaving; 399 is the row for boss, who is
                    // still online.
                    assertTrue(list.contains("\"name\":\"bob\",\"role\":\"USER\"") && list.contains("\"wallet\":600,\"savings\":0,\"online\":false")
                            && list.contains("\"wallet\":399,\"savings\":0,\"online\":true"), list);
                    // Row 0's uuid is used as bob's; the next checks confirm it through his 600
                    // balance, transfer and chat.
                    String bob = Dashboard.json(web.get("/api/players")).getAsJsonArray("rows").get(0).getAsJsonObject().get("uuid").getAsString();
                    JsonObject one = Dashboard.json(web.get("/api/player?uuid=" + bob));
                    String s = one.toString();
                    assertTrue(s.contains("\"role\":\"USER\"") && s.contains("\"wallet\":600") && s.contains("\"total\":600"), s);
                    assertTrue(s.contains("\"reason\":\"transfer\"") && s.contains("\"message\":\"안녕하세요\""), s);
                    // A well-formed but unknown UUID gives 404, while a value that is not a UUID
                    // gives 400.
                    assertEquals(404, web.get("/api/player?uuid=" + UUID.randomUUID()).statusCode());
                    assertEquals(400, web.get("/api/player?uuid=bob").statusCode());
                });
    }
}
