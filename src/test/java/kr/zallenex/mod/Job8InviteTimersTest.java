/*
 * Sets rewardHours to 1 and has alice invite two guests. It then edits the SQLite database and the
 * world's stats folder directly, so that guest1's invite is expired and guest2 already has an hour
 * of play time. A second session admits guest2 with its code and ticks a minute. It then checks
 * the expiry log, the invite list, the whitelist file and alice's balance.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: an invite past its time expires and its guest leaves the whitelist; an invitee who has played enough earns the inviter a reward. */
class Job8InviteTimersTest {
    @TempDir
    Path dir;

    @Test
    void expiresStaleInvitesAndRewardsInviter() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[invite]\nrewardHours = 1\n");
        // The pattern keys on guest2's name, so the guest1 code in the same output is skipped.
        Matcher code = Pattern.compile("guest2 님의 초대 코드: (\\S+)")
                .matcher(ConsoleRun.run(world, "join alice", "alice /초대 guest1", "alice /초대 guest2"));
        assertTrue(code.find());
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("utopia/utopia.db"))) {
            // expires_at = 1 is far in the past, so the next run sees guest1's invite as already
            // expired.
            c.createStatement().executeUpdate("UPDATE invites SET expires_at = 1 WHERE name = 'guest1'");
        }
        // guest2 has played an hour on this world before (the world's statistics).
        UUID guest2 = UUID.nameUUIDFromBytes("OfflinePlayer:guest2".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(world.resolve("stats"));
        // 72000 ticks is one hour at 20 ticks a second, exactly the rewardHours set above.
        Files.writeString(world.resolve("stats/" + guest2 + ".json"), "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":72000}}}");

        // The final 1200 ticks give one minute of game time before the balance and the list are
        // read.
        String out = ConsoleRun.run(world, "join alice", "client guest2", "join guest2", "type " + code.group(1), "click 확인",
                "tick 1200", "alice /돈", "alice /초대목록");
        assertTrue(out.contains("[Utopia] 초대 만료: guest1") && out.contains("guest1  만료됨"), out);
        String whitelist = Files.readString(world.resolve("whitelist.json"));
        assertTrue(!whitelist.contains("guest1") && whitelist.contains("guest2"), whitelist);
        // 500 welcome money + the 3,000 reward.
        assertTrue(out.contains("[alice] chat: [유토피아] 잔액: 3,500원"), out);
    }
}
