/*
 * Reads the saved calendar tick from the overworld's data file after runs that mix tick advances
 * with /time jumps in both directions. Only ticks the world actually runs may count, and a second
 * run must continue from the saved value.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 68: the calendar follows the ticks the world runs, not /time jumps either way, and carries on after a restart. */
class Job68CalendarTest {
    /**
     * Matches the tick value in the saved data file's text form.
     */
    private static final Pattern TICK = Pattern.compile("\\{data:\\{tick:(\\d+)L");

    @TempDir
    Path dir;

    @Test
    void ticksCountJumpsDoNot() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.run(world, "tick 100", "time 500000", "tick 100", "time 10", "tick 100");
        long first = calendar(world);
        // Three steps of 100 ticks give 300; the range allows up to three fewer.
        assertTrue(first >= 297 && first <= 300, "three hundred ticks, two jumps ignored: " + first);
        ConsoleRun.run(world, "tick 50");
        // The second run on the same world must add exactly its 50 ticks to the saved value.
        assertEquals(first + 50, calendar(world), "a restart carries the saved calendar on");
    }

    private static long calendar(Path world) throws Exception {
        Matcher m = TICK.matcher(Files.readString(world.resolve("data").resolve("utopia_calendar.dat")));
        assertTrue(m.find(), "the calendar is saved in the overworld's data");
        return Long.parseLong(m.group(1));
    }
}
