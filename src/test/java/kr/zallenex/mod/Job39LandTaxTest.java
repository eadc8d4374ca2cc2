/*
 * Sets a 100% land tax and writes a calendar file so that a day ends 50 ticks into the run. Alice
 * buys two parcels, and the tax notice is checked before and after the day's charge. She pays the
 * arrears once selling diamonds has refilled her balance.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 39: /토지세 shows the next charge and, after a day's collection fell short, the arrears; /토지세 납부 clears them. */
class Job39LandTaxTest {
    @TempDir
    Path dir;

    @Test
    void arrearsShowAndArePaid() throws Exception {
        Path world = dir.resolve("world");
        // A 100% rate makes one day's tax on the second parcel more than is left after buying it.
        ConsoleRun.config(world, "[welcome]\nmoney = 2000\n[tax]\nlandRateBps = 10000\n");
        // The world's calendar stands 50 ticks before the end of day 0 (the overworld's saved data).
        Files.createDirectories(world.resolve("data"));
        // The last boundary is the present minus 23,950 ticks at 50 ms each, so real time agrees
        // with the saved tick.
        Files.writeString(world.resolve("data/utopia_calendar.dat"), "{data:{tick:23950L,raw:0L,adoptedAtTick:0L,boundaries:[L;0L,"
                + (System.currentTimeMillis() - 23_950 * 50L) + "L]}}");
        String[] lines = {"join alice", "alice /땅 구매", "tp alice 20 64 4", "alice /땅 구매", "alice /토지세", "alice /토지세 납부",
                "tick 80", "alice /돈", "alice /토지세", "alice /토지세 납부", "hold alice diamond 64", "alice /판매",
                "alice /토지세 납부", "alice /토지세"};
        String out = ConsoleRun.run(world, lines);
        // The output is split at tick 80, which crosses the day's end. This tells the two /토지세 and
        // /토지세 납부 replies on each side apart.
        String before = out.substring(0, out.indexOf("> tick 80")), after = out.substring(out.indexOf("> tick 80"));
        assertTrue(reply(before, "alice /토지세").contains("토지세 1,005원 · 1일마다 · 다음 부과까지 1일"), before);
        assertTrue(reply(before, "alice /토지세 납부").contains("낼 토지세가 없습니다."), before);
        assertTrue(reply(after, "alice /돈").contains("잔액: 0원"), "the day's collection took what there was");
        // A 1,005원 charge against a balance taken to 0 leaves 160 unpaid, so 845 was left after
        // the second parcel. 7 days of 20 real minutes make 2 h 20 min.
        assertTrue(reply(after, "alice /토지세").contains("체납 160원! 체납 뒤 7일(현실 2시간 20분)이 지나도록 내지 않으면 땅이 압류됩니다."), after);
        assertTrue(reply(after, "alice /토지세 납부").contains("잔액이 부족합니다."), after);
        // Selling the 64 held diamonds refills the balance before the second payment attempt.
        String paid = after.substring(after.indexOf("> alice /판매"));
        assertTrue(reply(paid, "alice /토지세 납부").contains("완료했습니다."), paid);
        assertTrue(!reply(paid, "alice /토지세").contains("체납"), paid);
    }
}
