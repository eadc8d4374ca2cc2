/*
 * Checks travel safety in one session, with a 10-second arrival shield. An attack tags mina, so /홈
 * is refused until she respawns. The trip after that shields her from normal damage but not from
 * void damage. A further trip is refused by the cooldown, which is checked before the fresh combat
 * tag.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 50: damage blocks travel until respawn; an arrival shields from damage (not from the void); travel then cools down. */
class Job50TravelSafetyTest {
    @TempDir
    Path dir;

    // Names of their own: the travel state lives in memory for the whole JVM, other tests' players keep theirs.
    @Test
    void combatShieldAndCooldown() throws Exception {
        Path world = dir.resolve("world");
        // Only the shield time is configured. Cooldown and combat block keep their defaults, which
        // this test relies on.
        ConsoleRun.config(world, "[travel]\ninvulnerableMs = 10000\n");
        // The home set without a name is reached here as 집.
        String out = ConsoleRun.run(world, "join mina", "join joon", "tp mina 100 70 100", "mina /홈설정", "tp mina 0 64 0",
                "attack joon mina", "mina /홈", "respawn mina", "mina /홈 집",
                "hurt mina 3", "hurt mina 4 void", "mina /홈");
        // reply finds the first /홈, which is issued right after joon's attack and before the
        // respawn.
        assertTrue(reply(out, "mina /홈").contains("싸우는 중에는 이동할 수 없습니다."), out);
        assertTrue(reply(out, "mina /홈 집").contains("이동했습니다."), out);
        assertTrue(reply(out, "hurt mina 3").contains("mina not hurt"), out);
        assertTrue(reply(out, "hurt mina 4 void").contains("mina hurt 4.0"), out);
        // The void damage tags her again, but the cooldown is checked first.
        String again = reply(out.substring(out.indexOf("> hurt mina 4 void")), "mina /홈");
        assertTrue(again.contains("잠시 뒤에 다시 이동할 수 있습니다."), again);
    }
}
