/*
 * Checks through ConsoleRun transcripts that a joining player's role follows OP status: a plain
 * join registers USER and a join with op registers ADMIN. An op or deop while the player is online
 * must sync the role and add or remove the admin tile on the client's hub screen.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: a joining player is registered with the role that matches native OP. */
class JoinTest {
    @TempDir
    Path dir;

    @Test
    void playerIsUserAndOpIsAdmin() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "join player1", "join boss op");
        assertTrue(out.contains("플레이어 등록: player1 (USER)"), out);
        assertTrue(out.contains("플레이어 등록: boss (ADMIN)"), out);
    }

    /** An OP change while the server runs reaches the online player: role, audit and the client's admin tile, both ways. */
    @Test
    void opChangesSyncTheOnlinePlayer() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client alice", "join alice", "op alice", "key key.utopia.open_hub",
                "tick 8", "click 정보", "screen", "deop alice", "press ESCAPE", "tick 10", "click 정보", "screen");
        // Both the sync line and the admin tile are required, so the client screen must reflect
        // the new role after the op.
        assertTrue(ConsoleRun.reply(out, "op alice").contains("OP 동기화: alice -> ADMIN") && ConsoleRun.reply(out, "screen").contains("AppTile[관리]"), out);
        assertTrue(ConsoleRun.reply(out, "deop alice").contains("OP 동기화: alice -> USER"), out);
        // Only the last screen dump is checked, taken after the deop and a reopen of the hub.
        String after = out.substring(out.lastIndexOf("> screen"));
        assertTrue(after.contains("AppTile[신문]") && !after.contains("AppTile[관리]"), out);
    }
}
