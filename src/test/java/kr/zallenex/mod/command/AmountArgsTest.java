/*
 * Checks that AmountArgs.parse reads a leading amount written with Korean number units and returns
 * the text after it as the memo.
 */
package kr.zallenex.mod.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.OptionalLong;

import org.junit.jupiter.api.Test;

class AmountArgsTest {

    @Test
    void amountWithMemo() {
        // 3억 is 300,000,000 and 2천500만 is 25,000,000; with 42 added that gives 325,000,042, and
        // the memo keeps its inner space.
        AmountArgs a = AmountArgs.parse("3억 2천500만 42 점심값 고마워");
        assertEquals(OptionalLong.of(325_000_042L), a.amount());
        assertEquals("점심값 고마워", a.rest());
        // A plain number ends the amount, so digits in the memo stay in the memo.
        AmountArgs b = AmountArgs.parse("5000 3번 부탁");
        assertEquals(OptionalLong.of(5000L), b.amount());
        assertEquals("3번 부탁", b.rest());
    }

    @Test
    void amountWithoutMemo() {
        // Surrounding spaces are ignored, and a missing memo comes back as the empty string.
        AmountArgs a = AmountArgs.parse(" 5만 ");
        assertEquals(OptionalLong.of(50_000L), a.amount());
        assertEquals("", a.rest());
    }
}
