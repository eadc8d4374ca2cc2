/*
 * Checks the dashboard's monitoring endpoints against a running economy. The first Aside stores a
 * summary after two players have joined and bob has chatted once. The second runs after another
 * chat, a transfer and 1000 ticks. It uses the stored ids to read only newer live entries, then
 * checks the money trend, the clock, the TPS samples and bob's series.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 65: the dashboard's summary, live feed, money trend, clock and TPS follow the running server and its economy. */
class Job65MonitorTest {
    @TempDir
    Path dir;

    @Test
    void summaryLiveTrendAndTps() throws Exception {
        Path world = dir.resolve("world");
        Dashboard web = Dashboard.on(world, "");
        // A one-element array lets the first Aside pass its summary to the later one.
        JsonObject[] before = new JsonObject[1];
        ConsoleRun.run(world, "join boss op", "join bob", "bob say 첫 인사", "console /관리 설정 대시보드 admin pw",
                (ConsoleRun.Aside) () -> {
                    web.login("admin", "pw");
                    before[0] = Dashboard.json(web.get("/api/summary"));
                    String s = before[0].toString();
                    assertTrue(s.contains("\"online\":[{") && s.contains("\"name\":\"boss\"") && s.contains("\"name\":\"bob\""), s);
                    // Two welcomes total 1000, so each player starts with 500.
                    assertTrue(s.contains("\"registered\":2") && s.contains("\"integrity\":0")
                            && s.contains("{\"reason\":\"welcome\",\"count\":2,\"total\":1000}"), s);
                },
                "bob say 두 번째", "boss /송금 bob 100", "tick 1000",
                (ConsoleRun.Aside) () -> {
                    JsonObject b = before[0];
                    // The ids from the first summary mark where the live feed starts, so it
                    // returns the later transfer and second chat line but not the first greeting.
                    String live = web.get("/api/live?ledger=" + b.get("ledgerId") + "&chat=" + b.get("chatId")
                            + "&audit=" + b.get("auditId")).body();
                    assertTrue(live.contains("\"amount\":100,\"reason\":\"transfer\"") && live.contains("\"message\":\"두 번째\"")
                            && !live.contains("첫 인사") && live.contains("\"online\":2"), live);
                    String trend = web.get("/api/money-trend").body();
                    // bob's trend ends at 600: the 500 welcome plus the 100 transfer.
                    assertTrue(trend.contains("\"name\":\"bob\",\"points\":[[") && trend.contains("\"last\":600"), trend);
                    assertTrue(Dashboard.json(web.get("/api/clock")).get("nowTick").getAsLong() >= 1000);
                    String tps = "";
                    // TPS samples may not exist yet, so this polls up to 50 times, 100 ms apart.
                    for (int i = 0; i < 50 && !tps.contains("[["); i++, Thread.sleep(100)) tps = web.get("/api/tps").body();
                    assertTrue(tps.contains("\"samples\":[["), tps);
                    // Takes the second online entry from the saved summary as bob's uuid.
                    String bob = b.getAsJsonArray("online").get(1).getAsJsonObject().get("uuid").getAsString();
                    String series = web.get("/api/series?player=" + bob).body();
                    // Exactly one series point, at world tick 1000, holding bob's total of 600.
                    assertTrue(series.contains("\"player\":[{\"world_tick\":1000,\"total\":600}]"), series);
                });
    }
}
