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
}
