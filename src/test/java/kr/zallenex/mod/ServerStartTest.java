/*
 * Starts and stops the server twice on the same world folder with ConsoleRun and reads the start
 * log. The first run must create utopia/utopia.db, apply some migrations, report no ledger failure
 * and close the database. The second run must apply none.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the world database opens and migrates at start, the ledger check passes, and it closes at stop. */
class ServerStartTest {
    /**
     * Captures the count in the start message that reports the applied migrations.
     */
    private static final Pattern APPLIED = Pattern.compile("마이그레이션 (\\d+)개 적용");

    @TempDir
    Path dir;

    @Test
    void migratesOnceAndChecksTheLedger() throws Exception {
        Path world = dir.resolve("world");
        String first = ConsoleRun.run(world);
        assertTrue(Files.isRegularFile(world.resolve("utopia").resolve("utopia.db")));
        assertTrue(applied(first) > 0, "a new world applies the migrations");
        assertFalse(first.contains("장부 검사 실패"), "a new ledger sums to zero");
        assertTrue(first.contains("DB 닫음"), "the database closes at stop");

        assertEquals(0, applied(ConsoleRun.run(world)), "a second start applies none");
    }

    private static int applied(String out) {
        Matcher m = APPLIED.matcher(out);
        // Fails the test when the start log has no migration line at all.
        assertTrue(m.find(), "the start reports its migrations");
        return Integer.parseInt(m.group(1));
    }
}
