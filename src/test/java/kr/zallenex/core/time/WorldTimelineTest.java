/*
 * Checks that WorldTimeline ignores backward jumps and large forward jumps. The expected 1,002
 * shows that the jump itself adds nothing, while the later step of one tick (200→201 or
 * 13000→13001) still counts.
 */
package kr.zallenex.core.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WorldTimelineTest {
    @Test
    void backwardJumpIsNotFollowed() {
        WorldTimeline t = new WorldTimeline(1000, 0);
        t.observe(1001, 50);
        t.observe(200, 100);
        t.observe(201, 150);
        assertEquals(1002, t.tick());
    }

    @Test
    void largeForwardJumpIsNotFollowed() {
        WorldTimeline t = new WorldTimeline(1000, 0);
        t.observe(1001, 50);
        t.observe(13000, 100);
        t.observe(13001, 150);
        assertEquals(1002, t.tick());
    }
}
