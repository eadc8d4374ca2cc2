/*
 * Checks mail that carries attachments. alice puts money, a cobblestone stack and a memo into the
 * compose screen and pays to send it. After alice leaves, bob's client opens his inbox, shows all
 * three parts, and claims them at once.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 51: mail with money, an item stack and a memo; the recipient claims it all. */
class Job51MailTest {
    @TempDir
    Path dir;

    @Test
    void mailCarriesMoneyAndItemsToTheRecipient() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "join bob", "client alice", "join alice",
                "give alice minecraft:cobblestone 10", "alice /우편 보내기 bob",
                // Hotbar slot 1 (slot 37 after 9 attachment and 27 inventory slots) moves to the attachments.
                "slot 37 shift", "click 0", "type 300", "click 1", "type 안녕", "click 보내기", "alice /돈",
                "leave alice", "client bob", "bob /우편", "tick 8", "screen", "click 모두 받기", "bob /돈");
        // 500 welcome money - 300 sent - 10 mail fee.
        assertTrue(out.contains("[alice] chat: [유토피아] 잔액: 190원"), out);
        String inbox = out.substring(out.indexOf("[screen] MailAppScreen"));
        assertTrue(inbox.contains("10 block.minecraft.cobblestone") && inbox.contains("+300") && inbox.contains("안녕"), inbox);
        // bob's 500 starting money plus the 300 in the mail gives 800.
        assertTrue(out.contains("[bob] chat: [유토피아] 잔액: 800원"), out);
    }
}
