package kr.zallenex.core.display;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class HologramsTest {
    @Test
    void lineSetPastTheEndPadsThenRemoves() {
        List<String> lines = Holograms.setLine(List.of("a"), 3, "c");
        assertEquals(List.of("a", "", "c"), lines);
        assertEquals(List.of("a", "c"), Holograms.removeLine(lines, 2));
    }
}
