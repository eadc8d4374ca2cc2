/*
 * Checks teleport requests in one session. bob asks to come to alice, who accepts with the chat
 * button, and bob pays the fee. A second request is denied, and bob is told. The home bob sets
 * right after arriving proves where the accepted request moved him.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 49: a teleport request shows accept and deny buttons; accepting brings the requester over for the TPA fee, denying tells them. */
class Job49TpaTest {
    @TempDir
    Path dir;

    @Test
    void acceptedRequestMovesTheRequesterDeniedOneTellsThem() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[travel]\ncooldownSec = 0\ncombatBlockSec = 0\n");
        // Accepting moves bob to alice at 100 70 100. After the denial no request is pending, so
        // alice's /이동수락 only gets her a message.
        String out = ConsoleRun.run(world, "join alice", "client bob", "join bob", "tp alice 100 70 100",
                "bob /이동요청 alice", "alice chatclick 수락", "bob /홈설정", "bob /돈",
                "bob /이동요청 alice", "alice chatclick 거절", "alice /이동수락", "bob /이동", "tick 5", "screen");
        assertTrue(out.contains("[alice] chat: [유토피아] bob 님이 내 위치로 오고 싶어 합니다 (요금 100원, 요청한 사람 부담)."), out);
        String accepted = reply(out, "alice chatclick 수락");
        assertTrue(accepted.contains("[bob] chat: [유토피아] 이동했습니다.") && accepted.contains("[alice] chat: [유토피아] "), accepted);
        // 500 minus the 100 fee for the accepted request; the denied request costs nothing.
        assertTrue(out.contains("[bob] chat: [유토피아] 잔액: 400원"), out);
        assertTrue(reply(out, "alice chatclick 거절").contains("[bob] chat: [유토피아] alice 님이 이동 요청을 거절했습니다."), out);
        assertTrue(reply(out, "alice /이동수락").contains("[alice] chat: [유토피아] "), out);
        assertTrue(reply(out, "screen").contains("100, 70, 100"), "bob's home is where alice stood");
    }
}
