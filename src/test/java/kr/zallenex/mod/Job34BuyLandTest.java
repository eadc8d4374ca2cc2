/*
 * Three runs cover land buying. The first covers the free first parcel, a priced second one and a
 * range trimmed by a neighbour. The second covers the per-player cap, and the third shows party
 * purchases limited to the leader. world writes a config whose land section each test fills in.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 34: /땅 구매 claims the free range around the player's y: the first parcel is free, the next one costs its quote. */
class Job34BuyLandTest {
    @TempDir
    Path dir;

    /**
     * 100,000 starting money keeps the personal balance from deciding any outcome; only the
     * party's own account runs short.
     */
    private Path world(String land) throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[welcome]\nmoney = 100000\n[land]\n" + land);
        return world;
    }

    @Test
    void firstIsFreeNextIsPricedAndRangeIsTrimmed() throws Exception {
        String out = ConsoleRun.run(world(""), "join alice", "join bob", "alice /땅 구매", "alice /돈",
                "tp alice 20 64 4", "alice /땅 정보", "alice /땅 구매", "alice /돈",
                "tp bob 0 80 0", "bob /땅 구매", "bob /땅 목록", "tp bob 1 60 1", "bob /땅 구매");
        assertTrue(reply(out, "alice /땅 구매").contains("완료했습니다."), out);
        assertTrue(reply(out, "alice /돈").contains("잔액: 100,000 (10만)원"), out);
        assertTrue(reply(out, "alice /땅 정보").contains("빈 땅 · Y 54~74 (21칸) · 시세 1,155원"), out);
        // 100,000 less the second parcel's 1,155 quote leaves 98,845.
        assertTrue(out.contains("잔액: 98,845 (9만 8,845)원"), out);
        // Above alice's Y 54~74 in the same chunk, bob's range is cut where hers ends.
        assertTrue(reply(out, "bob /땅 목록").contains("#3 overworld (0, 0) Y 75~90 (16칸)"), out);
        // lastIndexOf reaches bob's second purchase, made at Y 60 inside alice's range.
        assertTrue(out.substring(out.lastIndexOf("> bob /땅 구매")).contains("팔려고 내놓은 땅이 아닙니다."), "another's parcel cannot be bought");
    }

    @Test
    void capStopsTheSecondParcel() throws Exception {
        String out = ConsoleRun.run(world("maxChunks = 1\n"), "join alice", "alice /땅 구매", "tp alice 20 64 4", "alice /땅 구매");
        assertTrue(out.contains("[alice] chat: [유토피아] 가질 수 있는 땅 수를 넘었습니다."), out);
    }

    /** Buying for the party is the leader's: a mate is refused, and the leader pays from the party's empty account. */
    @Test
    void partyPurchaseIsTheLeaders() throws Exception {
        String out = ConsoleRun.run(world(""), "join alice", "join bob", "alice /파티 생성 개척단", "alice /파티 초대 bob",
                "bob /파티 수락", "tp bob 70 64 5", "bob /땅 구매 파티", "tp alice 70 64 5", "alice /땅 구매 파티");
        assertTrue(reply(out, "bob /땅 구매 파티").contains("파티장만 할 수 있습니다."), out);
        assertTrue(reply(out, "alice /땅 구매 파티").contains("잔액이 부족합니다."), out);
    }
}
