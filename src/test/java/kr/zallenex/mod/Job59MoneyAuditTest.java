/*
 * Drives a scripted game session through ConsoleRun and a web session through Dashboard, then
 * checks their text output for the money-flow audit trail. The first test sends a player transfer
 * and an admin money take. It reads the in-game audit reply, then compares two dumps of the admin
 * flow screen, one before and one after clicking entry 7. The second test starts the dashboard
 * with no big-transfer floor and makes a 400 transfer whose memo looks like a spreadsheet formula.
 * It then queries the ledger, the CSV, the reason totals and the anomalies while the server is
 * still running.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 59: the money-flow log by kind in game, /관리 감사, and the dashboard's ledger, CSV, reason totals and anomalies. */
class Job59MoneyAuditTest {
    @TempDir
    Path dir;

    @Test
    void flowLogFiltersByKindAndAuditListsAdminActions() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client boss", "join boss op", "join mina", "mina /송금 boss 100",
                "boss /관리 머니 회수 mina 50 벌금", "boss /관리 감사 money", "key key.utopia.open_hub", "tick 8",
                "click 정보", "click 관리", "tick 2", "click 돈 흐름", "tick 2", "screen", "click 7", "tick", "screen");
        // The audit reply puts actor, action code, target and detail two spaces apart, so this
        // matches the take of 50 from mina with its reason.
        assertTrue(ConsoleRun.reply(out, "boss /관리 감사 money").contains("boss  money.take  mina  mina 50 벌금"), out);
        // The slice runs from the first AdminFlowScreen dump up to the last one, so it holds the
        // unfiltered list.
        String all = out.substring(out.indexOf("[screen] AdminFlowScreen"), out.lastIndexOf("[screen] AdminFlowScreen"));
        assertTrue(all.contains("mina → boss  ·  송금") && all.contains("mina → 국고  ·  관리자 회수  (벌금)"), all);
        String admin = out.substring(out.lastIndexOf("[screen] AdminFlowScreen"));
        // The last dump comes after clicking entry 7, so it keeps the admin take and drops the
        // player-to-player transfer.
        assertTrue(admin.contains("mina → 국고  ·  관리자 회수  (벌금)") && !admin.contains("mina → boss"), admin);
    }

    @Test
    void dashboardLedgerCsvReasonsAndAnomalyReview() throws Exception {
        Path world = dir.resolve("world");
        // The anomaly settings sit in the dashboard section; no floor under the big-transfer share.
        Dashboard web = Dashboard.on(world, "bigTransferMin = 0\n");
        ConsoleRun.run(world, "join boss op", "join yuna", "yuna /송금 boss 400 =SUM(A1)",
                "console /관리 설정 대시보드 admin pw",
                (ConsoleRun.Aside) () -> {
                    web.login("admin", "pw");
                    String ledger = web.get("/api/ledger?reason=transfer").body();
                    assertTrue(ledger.contains("\"amount\":400") && !ledger.contains("\"amount\":500"), ledger);
                    HttpResponse<String> csv = web.get("/api/ledger.csv?reason=transfer");
                    // The CSV opens with a byte-order mark before the header. It quotes the memo
                    // with a leading apostrophe, so a spreadsheet shows the formula text instead
                    // of evaluating it.
                    assertTrue(csv.body().startsWith("\ufeff번호,") && csv.body().contains(",400,") && csv.body().contains("\"'=SUM(A1)\""), csv.body());
                    String reasons = web.get("/api/reasons").body();
                    assertTrue(reasons.contains("\"reason\":\"transfer\"") && reasons.contains("\"total\":400")
                            && reasons.contains("\"reason_name\":\"송금\""), reasons);
                    // 400 of the 1,000 in circulation is past 20%.
                    String anomalies = web.get("/api/anomalies").body();
                    // The greedy regex keeps the last big_transfer key in the body. If no key
                    // matches, replaceAll returns the body unchanged and the startsWith check
                    // fails.
                    String key = anomalies.replaceAll("(?s).*\"key\":\"(big_transfer:\\d+)\".*", "$1");
                    assertTrue(key.startsWith("big_transfer:") && anomalies.contains("\"reviewed\":false"), anomalies);
                    // Marking an anomaly reviewed is a POST carrying its key. The next listing
                    // must show it reviewed, and the audit must record the web action.
                    assertEquals(200, web.post("/api/anomalies/review", "{\"key\":\"" + key + "\"}").statusCode());
                    assertTrue(web.get("/api/anomalies").body().contains("\"reviewed\":true"));
                    assertTrue(web.get("/api/audit").body().contains("web.anomaly_review"));
                });
    }
}
