/*
 * Tests hologram handling through ConsoleRun scripts. The first test creates, extends, trims and
 * misnames a hologram, then probes the live world for the entity carrying its tag. A second run on
 * the same world lists it again, which shows it was stored. The other tests edit through the hub's
 * editor screen and open the editor with a key chord that only admins may use.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 61: an admin creates and edits a hologram; it stands in the world as a tagged text dummy and stays in the database. */
class Job61HologramTest {
    @TempDir
    Path dir;

    @Test
    void createEditShowAndKeep() throws Exception {
        Path world = dir.resolve("world");
        // Filled inside the Probe while the world is loaded, then checked after the run.
        List<String> shown = new ArrayList<>();
        String out = ConsoleRun.run(world, "join boss op", "tp boss 10 64 -3",
                "boss /관리 홀로그램 생성 \"환영\" 어서 오세요|&a유토피아", "boss /관리 홀로그램 추가 \"환영\" 셋째",
                "boss /관리 홀로그램 줄삭제 \"환영\" 1", "boss /관리 홀로그램 생성 \"이름/틀림\" 글",
                (ConsoleRun.Probe) () -> UtopiaServer.get().server().m_129783_().entities().stream()
                        .filter(e -> e.m_19880_().contains("utopia_holo:환영"))
                        .forEach(e -> shown.add(e.m_20240_(new CompoundTag()).m_128461_("text") + " y=" + Math.round(e.m_20186_()))));
        assertTrue(out.contains("홀로그램 환영을(를) 저장했습니다. (3줄)"), out);
        assertTrue(out.contains("이름은 글자·숫자·_·- 로 1~32자여야 합니다."), out);
        // Exactly one entity: both lines joined by a newline in one JSON text with & turned into
        // §, standing at y=66 after a teleport to 64.
        assertEquals(List.of("{\"text\":\"§a유토피아\\n셋째\"} y=66"), shown, "one dummy above the admin's eyes, edited");

        String again = ConsoleRun.run(world, "join boss op", "boss /관리 홀로그램 목록");
        // The fresh run lists dimension, position and lines with & codes intact, so the hologram
        // survives a restart.
        assertTrue(again.contains("환영 · minecraft:overworld (10, 66, -3) · &a유토피아 / 셋째"), again);
    }

    @Test
    void adminAppEditorSaves() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client boss", "join boss op", "boss /관리 홀로그램 생성 \"간판\" 첫줄|둘째줄",
                "key key.utopia.open_hub", "tick 6", "click 정보", "click 관리", "click 홀로그램", "click 편집",
                "click 25", "press END", "type &b수정", "click 줄 추가", "click 14", "click 저장", "screen", "boss /관리 홀로그램 목록");
        // The save status is drawn as text at that screen position.
        assertTrue(out.contains("text @260,185 저장했습니다."), out);
        // The second line gains a colour code and the typed suffix after END, and the added line
        // is empty, which gives the trailing separator.
        assertTrue(out.contains("· 첫줄 / &c둘째줄&b수정 / "), out);
    }

    /** Deleting a line in the editor keeps the lines after it: the other editors do not write back by their old places. */
    @Test
    void deletingTheFirstLineKeepsTheRest() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client boss", "join boss op", "boss /관리 홀로그램 생성 \"간판\" 하나|둘|셋",
                "key key.utopia.open_hub", "tick 6", "click 정보", "click 관리", "click 홀로그램", "click 편집",
                "click ×", "click 저장", "boss /관리 홀로그램 목록");
        // Removing the first line must save the other two intact, at the position where the admin
        // stood.
        assertTrue(out.contains("간판 · minecraft:overworld (1, 66, 1) · 둘 / 셋"), out);
    }

    @Test
    void ctrlShiftUseOpensTheEditorForAdminsOnly() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "client boss", "join boss op", "tick 2", "press CTRL+SHIFT+key.use",
                "press ESCAPE", "client bob", "join bob", "tick 2", "press CTRL+SHIFT+key.use");
        // The first chord press, by the op boss, must open the editor.
        assertTrue(ConsoleRun.reply(out, "press CTRL+SHIFT+key.use").contains("HologramEditScreen"), out);
        // From the last press onward, made by the non-op bob, no editor screen may appear.
        assertFalse(out.substring(out.lastIndexOf("> press CTRL+SHIFT+key.use")).contains("HologramEditScreen"), out);
    }
}
