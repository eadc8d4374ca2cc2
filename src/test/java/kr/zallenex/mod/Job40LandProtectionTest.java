/*
 * Two runs check block protection on alice's claim at chunk 0, 0. In the first, bob is refused
 * with a notice and then refused quietly, and an op toggles the bypass on and off. In the second,
 * bob's trust level is set to 출입 and then 상자, and a door, a chest and a block placement are
 * checked.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 40: a claim keeps other players out with an action-bar notice; an admin's bypass toggle skips the checks. */
class Job40LandProtectionTest {
    @TempDir
    Path dir;

    @Test
    void othersAreKeptOutAndAdminBypassToggles() throws Exception {
        // Alice claims from 5 64 5, so her claim covers Y 54~74 of chunk 0, 0, and every target at
        // Y 65 lies inside it.
        String out = ConsoleRun.run(dir.resolve("world"), "join alice", "join bob", "join boss op",
                "tp alice 5 64 5", "alice /땅 구매", "place alice stone 6 65 6",
                "place bob stone 7 65 7", "break bob 6 65 6",
                "boss /관리 보호무시", "break boss 6 65 6", "boss /관리 보호무시", "place boss stone 8 65 8");
        assertTrue(reply(out, "place alice stone 6 65 6").contains("placed minecraft:stone"), out);
        String denied = reply(out, "place bob stone 7 65 7");
        assertTrue(denied.contains("place canceled")
                && denied.contains("[bob] actionbar: alice 님의 땅(Y 54~74 (21칸))이라 할 수 없습니다."), denied);
        // A second try within 1.5 s is refused as well, but without another notice.
        assertEquals("[world] break canceled\n", reply(out, "break bob 6 65 6"));
        // The first bypass toggle turns it on, so boss's break goes through. The second turns it
        // off, which the refused placement at 8 65 8 confirms.
        assertTrue(reply(out, "break boss 6 65 6").contains("broke minecraft:stone"), out);
        assertTrue(out.contains("[boss] chat: [유토피아] 땅 보호 우회를 껐습니다."), out);
        assertTrue(reply(out, "place boss stone 8 65 8").contains("place canceled"), out);
    }

    /** A party mate's trust level decides what a right click needs: doors take 출입, menus take 상자, the rest 건축. */
    @Test
    void trustLevelDecidesWhatAMateMayUse() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[land]\npartyCreateCost = 0\n");
        String out = ConsoleRun.run(world, "join alice", "join bob", "alice /파티 생성 용사들", "alice /파티 초대 bob",
                "bob /파티 수락", "tp alice 5 64 5", "alice /땅 구매", "place alice chest 6 65 6", "place alice oak_door 7 65 7",
                "alice /땅 권한 bob 출입", "use bob 7 65 7", "use bob 6 65 6",
                "alice /땅 권한 bob 상자", "use bob 6 65 6", "place bob stone 8 65 8");
        assertTrue(reply(out, "use bob 7 65 7").contains("used minecraft:oak_door"), out);
        assertTrue(reply(out, "use bob 6 65 6").contains("use canceled"), out);
        // The substring skips the first chest use, refused under 출입, to reach the one after 상자 was
        // granted.
        assertTrue(reply(out.substring(out.indexOf("> alice /땅 권한 bob 상자")), "use bob 6 65 6").contains("used minecraft:chest"), out);
        // 상자 still does not allow placing blocks, which needs 건축.
        assertTrue(reply(out, "place bob stone 8 65 8").contains("place canceled"), out);
    }
}
