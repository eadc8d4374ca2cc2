/*
 * Drives scripted sessions through ConsoleRun and checks the returned transcript and the files in
 * the world folder. The first test makes one invite from the client hub screen and one by chat
 * command. It then checks the code format, the time-left line, the invite list and that
 * whitelist.json names both guests. The second test seeds a ban file and expects each of three
 * refused invites to get its own reply, with no whitelist file written.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: a player invites a friend from the app or by command: a timed code, the friend on the whitelist, the invite listed. */
class Job6InviteTest {
    @TempDir
    Path dir;

    @Test
    void inviteMakesCodeWhitelistsAndLists() throws Exception {
        Path world = dir.resolve("world");
        // guest1 is invited through the opened screen by typing the name and clicking the create
        // button, and guest2 by chat command, so both paths are covered in one run.
        String out = ConsoleRun.run(world, "client alice", "join alice", "key key.utopia.open_hub", "tick 6", "press I", "tick 2",
                "screen", "type guest1", "click 초대 코드 만들기", "tick 2", "screen", "alice /초대 guest2", "alice /초대목록");
        assertTrue(ConsoleRun.reply(out, "screen").contains("친구가 5시간을 채우면 3,000원을 받습니다."), out);
        // Only text after the last screen dump is checked, which is the screen shown once the code
        // was made.
        String made = out.substring(out.lastIndexOf("> screen"));
        // A code is two groups of four uppercase letters or digits, and the time left must read 9
        // minutes and 50 to 59 seconds, so the code must be freshly made.
        assertTrue(made.matches("(?s).*text @\\S+ [A-Z0-9]{4}-[A-Z0-9]{4}\n.*guest1 님의 초대 코드 · 9분 5\\d초 남음.*"), made);
        assertTrue(made.contains("guest1") && made.contains("대기"), made);
        assertTrue(out.matches("(?s).*\\[alice] chat: \\[유토피아] guest2 님의 초대 코드: [A-Z0-9]{4}-[A-Z0-9]{4}\n.*"), out);
        assertTrue(ConsoleRun.reply(out, "alice /초대목록").contains("guest2  대기"), out);
        String whitelist = Files.readString(world.resolve("whitelist.json"));
        assertTrue(whitelist.contains("\"guest1\"") && whitelist.contains("\"guest2\""), whitelist);
    }

    /** No code for a malformed name, a player already here, or a banned account; nobody is whitelisted then. */
    @Test
    void refusedNames() throws Exception {
        Path world = dir.resolve("world");
        Files.createDirectories(world);
        // An offline-mode server derives a player's UUID from "OfflinePlayer:" plus the name, so
        // this ban entry matches rogue by uuid.
        UUID banned = UUID.nameUUIDFromBytes("OfflinePlayer:rogue".getBytes(StandardCharsets.UTF_8));
        Files.writeString(world.resolve("banned-players.json"), "[{\"uuid\":\"" + banned + "\",\"name\":\"rogue\",\"created\":0,\"source\":\"Server\"}]");
        String out = ConsoleRun.run(world, "join alice", "join bob", "alice /초대 a-b", "alice /초대 bob", "alice /초대 rogue");
        assertTrue(out.contains("[alice] chat: [유토피아] 닉네임이 올바르지 않습니다: a-b"), out);
        assertTrue(out.contains("[alice] chat: [유토피아] bob 님은 이미 서버에 있습니다."), out);
        assertTrue(out.contains("[alice] chat: [유토피아] rogue 님은 차단된 플레이어입니다."), out);
        // The file must not exist at all: a refused invite must not write even an empty whitelist.
        assertFalse(Files.exists(world.resolve("whitelist.json")), "nobody whitelisted");
    }
}
