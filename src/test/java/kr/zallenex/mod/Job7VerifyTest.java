/*
 * Invites guest1 in one ConsoleRun session, then starts a second session on the same world folder
 * so the stored invite carries over. In the first test the held guest tries to chat, ask for the
 * balance, place and drop, and all of it must be suppressed or canceled. A wrong code must then
 * kick the guest and the right one must admit them. The second test sets maxAttempts to 1, so the
 * first wrong code cancels the invite.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: an invited guest is held at the verify screen until the code: a wrong one kicks, the right one lets them in. */
class Job7VerifyTest {
    @TempDir
    Path dir;

    /** Runs a world where alice invites guest1; returns the code. */
    private String invite(Path world, String toml) throws Exception {
        // An empty toml still writes the [invite] header, so the section exists with its default
        // values.
        ConsoleRun.config(world, "[invite]\n" + toml);
        // Takes the first non-blank token after the code label in alice's reply; this is the text
        // the guest must type later.
        Matcher m = Pattern.compile("초대 코드: (\\S+)").matcher(ConsoleRun.run(world, "join alice", "alice /초대 guest1"));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void guestIsHeldUntilTheRightCode() throws Exception {
        Path world = dir.resolve("world");
        String code = invite(world, "");
        String out = ConsoleRun.run(world, "join alice", "client guest1", "join guest1", "guest1 say 안녕", "guest1 /돈",
                "hold guest1 minecraft:stone 5", "place guest1 minecraft:stone 1 64 1", "drop guest1",
                "press ESCAPE", "screen", "type WRONG-CODE", "click 확인", "tick",
                "client guest1", "join guest1", "type " + code, "click 확인", "guest1 /돈", "alice /초대목록");
        // The slice runs from the guest's first action to the wrong code, so only what happened
        // while the guest was held is inspected.
        String held = out.substring(out.indexOf("> guest1 say"), out.indexOf("> type WRONG"));
        assertFalse(held.contains("<guest1> 안녕") || held.contains("잔액:"), held);
        assertTrue(held.contains("place canceled") && held.contains("drop canceled"), held);
        assertTrue(ConsoleRun.reply(out, "screen").contains("[screen] VerifyScreen \"초대 코드 입력\""), out);
        // With the default settings one wrong code leaves two chances, so the default allows three
        // tries.
        assertTrue(out.contains("[guest1] disconnect: 초대 코드가 틀렸습니다. 남은 기회 2번"), out);
        assertTrue(out.contains("[client] toast: 유토피아에 오신 것을 환영합니다 / 인증되었습니다. 환영합니다!"), out);
        assertTrue(out.contains("[guest1] chat: [유토피아] 잔액: 500원") && out.contains("guest1  가입함"), out);
    }

    /** The last wrong code removes the invite and takes the guest off the whitelist. */
    @Test
    void lastWrongCodeRemovesTheInvite() throws Exception {
        Path world = dir.resolve("world");
        invite(world, "maxAttempts = 1\n");
        // alice joins only after the kick, because the invite list is read from her side.
        String out = ConsoleRun.run(world, "client guest1", "join guest1", "type WRONG-CODE", "click 확인", "join alice", "alice /초대목록");
        assertTrue(out.contains("[guest1] disconnect: 초대 코드를 1번 틀려 초대가 취소되었습니다."), out);
        assertTrue(out.contains("guest1  제외됨"), out);
        assertFalse(Files.readString(world.resolve("whitelist.json")).contains("guest1"));
    }
}
