/*
 * Checks that once party chat is switched on, a member's plain chat reaches only party mates, with
 * a party prefix. Leaving the party switches it off, so the same member's chat goes to everyone in
 * the normal format again.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 45: with party chat on, a member's chat reaches only the party; leaving the party switches it off. */
class Job45PartyChatTest {
    @TempDir
    Path dir;

    @Test
    void partyChatStaysInThePartyUntilTheMemberLeaves() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[land]\npartyCreateCost = 0\n");
        String out = ConsoleRun.run(world, "join alice", "join bob", "join carol",
                "alice /파티 생성 용사들", "alice /파티 초대 bob", "bob /파티 수락",
                "bob /파티 채팅", "bob say 비밀 작전", "bob /파티 탈퇴", "bob say 모두 안녕");
        assertTrue(out.contains("[bob] chat: [유토피아] 파티 채팅을 켰습니다."), out);
        String secret = reply(out, "bob say 비밀 작전");
        // carol is online but not in the party, so no line for her may appear in this reply.
        assertTrue(secret.contains("[alice] chat: [파티] bob: 비밀 작전") && !secret.contains("[carol]"), secret);
        assertTrue(reply(out, "bob say 모두 안녕").contains("[carol] chat: <bob> 모두 안녕"), out);
    }
}
