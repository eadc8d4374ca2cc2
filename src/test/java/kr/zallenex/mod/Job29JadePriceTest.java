/*
 * Places a cobblestone and a chest, drops 16 cobblestone at the player's feet, and reads the Jade
 * line for each looked-at target. It then stops buying cobblestone and looks again.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 29: Jade shows the sell price of a looked-at block and of a dropped stack, and nothing for storage or unsellable items. */
class Job29JadePriceTest {
    @TempDir
    Path dir;

    @Test
    void blockUnitAndDroppedStackTotal() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client boss", "join boss op", "tick 5",
                "place boss cobblestone 3 64 3", "place boss chest 4 64 3", "tp boss 0.5 64 0.5",
                "hold boss cobblestone 16", "drop boss", "look 3 64 3", "look 4 64 3", "look 0 65 0",
                "boss /관리 매입중지 minecraft:cobblestone", "sleep 100", "tick 2", "look 3 64 3");
        assertTrue(out.contains("[jade] minecraft:cobblestone: [팔면 1원]"), out);
        assertTrue(out.contains("[jade] minecraft:chest: []"), "storage blocks are skipped");
        assertTrue(out.contains("[jade] ItemEntity[16 cobblestone]: [팔면 16원]"), out);
        // The search starts after the stop command, so the empty line it finds is the one printed
        // after buying stopped; before that, the block showed 1 won.
        assertTrue(out.indexOf("[jade] minecraft:cobblestone: []", out.indexOf("매입중지")) > 0,
                "once selling stops the price is gone");
    }
}
