/*
 * Runs one long admin session: boss joins as OP and bob as a plain player. boss cancels an invite,
 * lists the whitelist, kicks, bans and unbans bob, and finally removes him from the whitelist. The
 * assertions cover each reply or disconnect message and the whitelist file after removal. They
 * also read the audit_log table straight from SQLite, whose action rows must appear in exactly
 * that order. The second test checks that granting or revoking the admin role goes through OP
 * status.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: admins cancel invites, manage the whitelist, kick, ban and unban, each audited; players cannot. */
class Job9AdminAccessTest {
    @TempDir
    Path dir;

    @Test
    void adminControlsAccess() throws Exception {
        Path world = dir.resolve("world");
        String out = ConsoleRun.run(world, "join boss op", "join bob", "bob /관리 추방 boss",
                "boss /초대 guest1", "boss /관리 초대취소 guest1", "boss /관리 화이트리스트 목록",
                "boss /관리 추방 bob 시끄러움", "tick", "join bob", "boss /관리 밴 bob 도배", "tick", "join bob",
                "boss /관리 밴해제 bob", "join bob", "console /관리 화이트리스트 목록", "boss /관리 화이트리스트 제거 bob");
        // A non-admin gets the plain unknown-command reply, so the admin command tree is not
        // visible to players at all.
        assertTrue(reply(out, "bob /관리 추방 boss").contains("[bob] chat: Unknown command"), out);
        // Cancelling guest1's invite also took them off the whitelist, leaving zero names.
        assertTrue(reply(out, "boss /관리 화이트리스트 목록").contains("화이트리스트 0명"), out);
        assertTrue(out.contains("[bob] disconnect: 서버에서 추방되었습니다: 시끄러움"), out);
        // The first message comes from the ban command, the second from the server refusing bob's
        // next join.
        assertTrue(out.contains("[bob] disconnect: 서버에서 차단되었습니다: 도배")
                && out.contains("[bob] disconnect: You are banned from this server. Reason: 도배"), out);
        // Unbanned, bob gets in, and is whitelisted again as a known player until removed.
        String unbanned = out.substring(out.lastIndexOf("> join bob"));
        assertTrue(unbanned.contains("플레이어 등록: bob"), unbanned);
        assertTrue(reply(out, "console /관리 화이트리스트 목록").contains("화이트리스트 1명: bob"), out);
        // After the remove command the file holds exactly an empty JSON array.
        assertTrue(Files.readString(world.resolve("whitelist.json")).equals("[]"), "bob removed");
        List<String> actions = new ArrayList<>();
        // ORDER BY id keeps rows in the order they were written, and the LIKE filters drop every
        // other action prefix.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("utopia/utopia.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT action FROM audit_log WHERE action LIKE 'invite.%' OR action LIKE 'admin.%' OR action LIKE 'whitelist.%' ORDER BY id")) {
            while (rs.next()) actions.add(rs.getString(1));
        }
        // bob's refused kick and his rejoin after the unban leave no row here, so exactly these
        // six actions are expected.
        assertEquals(List.of("invite.create", "invite.cancel", "admin.kick", "admin.ban", "admin.unban", "whitelist.remove"), actions);
    }

    /** /관리 역할 makes a player OP (and so admin, synced at once) and back. */
    @Test
    void roleFollowsOp() throws Exception {
        // The same promotion is sent twice, so the second must get the already-in-that-role reply
        // rather than a second sync.
        String out = ConsoleRun.run(dir.resolve("world"), "join boss op", "join bob", "boss /관리 역할 bob 관리자",
                "boss /관리 역할 bob 관리자", "bob /관리 역할 bob", "boss /관리 역할 bob 일반", "bob /관리 역할 bob");
        assertTrue(out.contains("OP 동기화: bob -> ADMIN") && out.contains("OP 동기화: bob -> USER"), out);
        assertTrue(out.contains("[boss] chat: [유토피아] bob 님은 이미 그 역할입니다."), out);
        assertTrue(reply(out, "bob /관리 역할 bob").contains("bob 님은 관리자입니다. (ADMIN)"), out);
        assertTrue(out.substring(out.lastIndexOf("> bob /관리")).contains("Unknown command"), out);
    }
}
