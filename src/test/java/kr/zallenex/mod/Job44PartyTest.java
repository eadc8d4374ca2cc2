/*
 * Checks parties end to end through console sessions. Founding a party costs the configured fee,
 * an invite is accepted by the invited player, and only the leader disbands or kicks. The leader's
 * land opens to mates only after sharing is switched on in the tablet app. Each test writes its
 * own [land] fee through world before the run starts, so the two tests never share a setting.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 44: a paid party is founded, a player joins by invite, and the app's share toggle opens the leader's land to mates. */
class Job44PartyTest {
    @TempDir
    Path dir;

    /**
     * Writes the given keys under a [land] header into this test's world config. The returned path
     * is the one to pass to ConsoleRun.run.
     */
    private Path world(String toml) throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[land]\n" + toml);
        return world;
    }

    @Test
    void partyIsFoundedJoinedAndSharesLand() throws Exception {
        // With a founding fee of 100, alice's balance goes from 500 to 400. bob's first placement
        // on alice's land is refused, and the one after the app's share toggle is allowed.
        String out = ConsoleRun.run(world("partyCreateCost = 100\n"), "client alice", "join alice", "join bob",
                "alice /파티 생성 용사들", "alice /돈", "alice /파티 초대 bob", "bob /파티 수락", "alice /파티 정보",
                "tp alice 5 64 5", "alice /땅 구매", "place bob stone 6 65 6",
                "key key.utopia.open_hub", "tick 6", "click 1", "press P", "tick 3", "click 땅 공유 꺼짐", "tick 3", "screen",
                "place bob stone 7 65 7");
        assertTrue(out.contains("[alice] chat: [유토피아] 잔액: 400원"), out);
        assertTrue(out.contains("[bob] chat: [유토피아] 용사들 파티에 들어갔습니다."), out);
        String info = reply(out, "alice /파티 정보");
        assertTrue(info.contains("파티 용사들 · 파티원: ") && info.contains("★alice") && info.contains("bob"), info);
        assertTrue(reply(out, "place bob stone 6 65 6").contains("place canceled"), out);
        assertTrue(reply(out, "screen").contains("파티원에게 내 땅을 공유합니다."), out);
        assertTrue(reply(out, "place bob stone 7 65 7").contains("placed minecraft:stone"), out);
    }

    /** Only the leader disbands or kicks; a leaving leader hands the lead to the longest-staying mate. */
    @Test
    void leaderRightsAndSuccession() throws Exception {
        // bob's disband is refused because he is not the leader. When alice leaves, bob becomes
        // leader because he joined before carol, and his kick then removes carol.
        String out = ConsoleRun.run(world("partyCreateCost = 0\n"), "join alice", "join bob", "join carol",
                "alice /파티 생성 용사들", "alice /파티 초대 bob", "bob /파티 수락", "alice /파티 초대 carol", "carol /파티 수락",
                "bob /파티 해산", "alice /파티 탈퇴", "bob /파티 정보", "bob /파티 추방 carol", "carol /파티 정보");
        assertTrue(reply(out, "bob /파티 해산").contains("파티장만 할 수 있습니다."), out);
        assertTrue(reply(out, "bob /파티 정보").contains("★bob"), out);
        assertTrue(reply(out, "carol /파티 정보").contains("파티에 들어 있지 않습니다."), out);
    }
}
