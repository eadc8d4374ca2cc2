/*
 * Two runs exercise parcel management in a world where founding a party costs nothing. The first
 * orders its commands so each refusal comes before the step that lifts it. Trust is set before bob
 * is in the party, and bob tries to abandon a parcel he doesn't own. The parcel then goes to the
 * party and the leader abandons it. The second run reaches the same trust setting through the land
 * app's screens.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 35: the owner names the parcel underfoot, trusts a party mate, hands it to the party and abandons it. */
class Job35ManageParcelTest {
    @TempDir
    Path dir;

    /** A world where founding a party is free. */
    private Path world() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[land]\npartyCreateCost = 0\n");
        return world;
    }

    @Test
    void nameTrustToPartyAndAbandon() throws Exception {
        String out = ConsoleRun.run(world(), "join alice", "join bob", "alice /땅 구매", "alice /땅 이름 우리집",
                "alice /땅 권한 bob 건축", "alice /파티 생성 용사들", "alice /파티 초대 bob", "bob /파티 수락",
                "alice /땅 권한 bob 건축", "alice /땅 정보", "bob /땅 포기", "alice /땅 파티로", "bob /땅 정보",
                "alice /땅 목록", "alice /땅 포기", "bob /땅 정보");
        // reply reads the first trust command, which ran before bob was a party mate. The
        // identical later command succeeds, as the info check shows.
        assertTrue(reply(out, "alice /땅 권한 bob 건축").contains("파티원이 아닙니다."), "trust is for party mates only");
        String info = reply(out, "alice /땅 정보");
        assertTrue(info.contains("「우리집」 내 땅 (alice)") && info.contains("권한: bob(건축)"), info);
        assertTrue(reply(out, "bob /땅 포기").contains("내 땅이 아닙니다."), out);
        // A name belongs to the owner who wrote it, so the party's parcel shows none.
        assertTrue(reply(out, "bob /땅 정보").contains("[bob] chat: [유토피아] 내 땅 (파티 용사들)"), "the party's land is bob's too");
        // The 64 cap is unchanged; only the count drops to 0.
        assertTrue(reply(out, "alice /땅 목록").contains("내 땅 0/64칸"), "party parcels are not listed as her own");
        // lastIndexOf picks bob's look after alice abandoned the party's parcel, so the spot is
        // free again.
        assertTrue(out.substring(out.lastIndexOf("> bob /땅 정보")).contains("빈 땅 · Y 54~74"), out);
    }

    /** From the land app: the picked party mate gets the level buttons at once, and the level chosen is saved. */
    @Test
    void trustPickerOffersTheLevels() throws Exception {
        // clickat 143 128 picks bob in the mate list. The screen check then expects the level
        // buttons for him without another step.
        String out = ConsoleRun.run(world(), "client alice", "join alice", "join bob", "alice /땅 구매", "alice /파티 생성 용사들",
                "alice /파티 초대 bob", "bob /파티 수락", "alice /허브", "tick 6", "click 생활", "click 땅", "tick 2", "click 내 땅",
                "tick 2", "click Y 54~74", "tick 2", "click 권한", "tick 2", "click 추가", "tick 2", "clickat 143 128", "screen",
                "click 건축", "tick 2", "alice /땅 정보");
        assertTrue(reply(out, "screen").contains("bob 님에게 줄 권한") && reply(out, "screen").contains("UtopiaButton[건축]"), out);
        assertTrue(reply(out, "alice /땅 정보").contains("권한: bob(건축)"), out);
    }
}
