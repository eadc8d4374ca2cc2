/*
 * One run quotes an impossible downward extension and then a five-layer upward one. It confirms
 * the upward quote from chat and checks the new range and balance. It then confirms again to show
 * the quote is gone.
 */
package kr.zallenex.mod;

import static kr.zallenex.mod.ConsoleRun.reply;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 36: /땅 늘리기 quotes the new height range and its cost; the chat button confirms it at the quoted price. */
class Job36ExtendParcelTest {
    @TempDir
    Path dir;

    @Test
    void quoteThenConfirmExtendsTheClaim() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "join alice", "alice /땅 구매", "alice /땅 늘리기 아래 500",
                "alice /땅 늘리기 위 5", "alice chatclick 확인", "alice /땅 정보", "alice /돈", "alice chatclick 확인");
        // The 500-layer request down is answered with a refusal that names the 107-layer limit.
        assertTrue(reply(out, "alice /땅 늘리기 아래 500").contains("높이 한도에 닿았습니다."), out);
        assertTrue(reply(out, "alice /땅 늘리기 아래 500").contains("최대 107층까지 늘릴 수 있습니다"), "the refusal shows the most layers allowed");
        // Extending 54~74 up by 5 gives 54~79, which is 79 − 54 + 1 = 26 layers, quoted at 331원.
        assertTrue(reply(out, "alice /땅 늘리기 위 5").contains("지금 Y 54~74 → Y 54~79 (26칸) · 비용 331원 확인"), out);
        assertTrue(reply(out, "alice chatclick 확인").contains("땅 높이를 늘렸습니다."), out);
        assertTrue(reply(out, "alice /땅 정보").contains("땅 #1 · Y 54~79 (26칸)"), out);
        // The first parcel is free, so the 500 stays whole until the extension is paid.
        assertTrue(reply(out, "alice /돈").contains("잔액: 169원"), "500 welcome money less the quoted 331");
        assertTrue(out.substring(out.lastIndexOf("> alice chatclick 확인")).contains("견적이 없거나 만료되었습니다."), "a quote is used once");
    }
}
