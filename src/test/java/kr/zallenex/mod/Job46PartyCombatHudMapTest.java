/*
 * Runs one session, with a client for alice, to check three things together. bob's attack on his
 * mate alice is cancelled, while outsider carol's attack lands. The screen and map dumps show bob
 * as a mate. Once bob leaves, his map marker is gone, but the moved HUD still lists him as
 * disconnected.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 46: party mates cannot hurt each other; the client's HUD lists mates where the player placed it, and JourneyMap shows them as markers. */
class Job46PartyCombatHudMapTest {
    @TempDir
    Path dir;

    @Test
    void matesAreSparedShownOnHudAndMap() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.config(world, "[land]\npartyCreateCost = 0\n");
        String out = ConsoleRun.run(world, "client alice", "join alice", "join bob", "join carol",
                "alice /파티 생성 용사들", "alice /파티 초대 bob", "bob /파티 수락", "tp bob 40 70 -20",
                "attack bob alice", "attack carol alice", "tick 20", "screen", "map",
                // The HUD is dragged from its default corner 100 right and 50 down, and saved.
                "key key.utopia.open_hub", "tick 6", "click 1", "press P", "tick 3", "click 파티 표시 위치",
                "click 기본 위치", "drag 30 12 130 62", "click 저장",
                "leave bob", "tick 20", "map", "screen");
        assertTrue(reply(out, "attack bob alice").contains("alice not hurt (attack canceled)"), out);
        assertTrue(reply(out, "attack carol alice").contains("alice hurt 1.0"), out);
        assertTrue(reply(out, "screen").contains(" bob\n"), out);
        assertEquals("[map] marker bob @ 40, 70, -20 in ResourceKey[minecraft:dimension / minecraft:overworld]\n", reply(out, "map"));
        // Cutting the transcript at bob's leave makes reply find the second map and screen
        // commands, not the first ones.
        String after = out.substring(out.indexOf("> leave bob"));
        assertEquals("", reply(after, "map"), "an offline mate leaves the map");
        String hud = reply(after, "screen");
        // The drag from 30 12 to 130 62 moves the HUD by 100 and 50. bob's line at 124,59
        // therefore sat at 24,9 before the move.
        assertTrue(hud.contains("text @124,59 bob") && hud.contains("접속 끊김"), hud);
    }
}
