/*
 * Checks that chat is stored with its channel, can be searched from the dashboard, and can be sent
 * from the web by an admin. The config makes party creation free, so bob can toggle party chat and
 * post once in each channel. The Aside then searches, sends, and reads back both the chat log and
 * the audit.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 67: chat is recorded with its channel and searchable on the web; an admin chats from the web to everyone, logged in chat and audit. */
class Job67ChatAuditTest {
    @TempDir
    Path dir;

    @Test
    void recordSearchAndSendFromTheWeb() throws Exception {
        Path world = dir.resolve("world");
        Dashboard web = Dashboard.on(world, "[land]\npartyCreateCost = 0\n");
        // The first 파티 채팅 switches bob to party chat and the second switches back, so the two
        // messages land in PARTY and ALL.
        String out = ConsoleRun.run(world, "join bob", "bob /파티 생성 모험단", "bob /파티 채팅", "bob say 파티끼리", "bob /파티 채팅",
                "bob say 모두에게", "console /관리 설정 대시보드 admin pw", (ConsoleRun.Aside) () -> {
                    web.login("admin", "pw");
                    String party = web.get("/api/chat?q=" + URLEncoder.encode("파티끼리", StandardCharsets.UTF_8)).body();
                    assertTrue(party.contains("\"name\":\"bob\",\"channel\":\"PARTY\",\"message\":\"파티끼리\"") && !party.contains("모두에게"), party);
                    assertTrue(web.get("/api/chat").body().contains("\"channel\":\"ALL\",\"message\":\"모두에게\""));
                    // A 201-character message is refused with 400.
                    assertEquals(400, web.post("/api/chat/send", "{\"message\":\"" + "가".repeat(201) + "\"}").statusCode());
                    // Sent with spaces around it; the stored and audited text must be trimmed.
                    assertEquals(200, web.post("/api/chat/send", "{\"message\":\" 점검 안내 \"}").statusCode());
                    // With size=1 only the newest message comes back, and it must be the web
                    // admin's.
                    assertTrue(web.get("/api/chat?size=1").body().contains("\"name\":\"[관리자] admin\",\"channel\":\"ALL\",\"message\":\"점검 안내\""));
                    String audit = web.get("/api/audit?action=admin.chat").body();
                    // The audit detail appends the sender's address to the message.
                    assertTrue(audit.contains("\"actor_name\":\"web:admin\",\"action\":\"admin.chat\",\"target\":null,\"detail\":\"점검 안내 ip=127.0.0.1\""), audit);
                });
        // In game, players see the web message with the admin prefix.
        assertTrue(out.contains("[bob] chat: [관리자] 점검 안내"), out);
    }
}
