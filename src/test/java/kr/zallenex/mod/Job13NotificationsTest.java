/*
 * Sends player1 money from another player and follows the notification through the client. It
 * checks the toast, an unread count of 1 on the info overlay, the notifications screen, the card
 * opening the wallet, and the count falling to 0 after it is read.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: money received pops a toast and counts unread; the centre lists it, marks it read, and its card opens the wallet. */
class Job13NotificationsTest {
    @TempDir
    Path dir;

    @Test
    void receivedMoneyIsNotifiedAndReadInCentre() throws Exception {
        // Two ESCAPE presses close the wallet and then the notifications screen before the overlay
        // is held again.
        String out = ConsoleRun.run(dir.resolve("world"), "client player1", "join player1", "join sender13",
                "sender13 /송금 player1 100 용돈",
                "key key.utopia.info_overlay hold", "tick 1", "screen", "key key.utopia.info_overlay release",
                "key key.utopia.notifications", "tick 1", "click 돈을 받았습니다", "press ESCAPE", "press ESCAPE",
                "key key.utopia.info_overlay hold", "tick 2", "screen");
        assertTrue(ConsoleRun.reply(out, "sender13 /송금 player1 100 용돈").contains("[client] toast: 돈을 받았습니다 / sender13 님이 100원을 보냈습니다. 용돈"), out);
        // The first "screen" dump is taken before the notification is opened.
        assertTrue(ConsoleRun.reply(out, "screen").contains("안 읽은 알림 1"), out);
        assertTrue(ConsoleRun.reply(out, "key key.utopia.notifications").contains("screen: NotificationsScreen \"알림\""), out);
        assertTrue(ConsoleRun.reply(out, "click 돈을 받았습니다").contains("screen: WalletScreen \"지갑\""), out);
        // The last "screen" dump is taken after the card was clicked, so the notification now
        // counts as read.
        assertTrue(out.substring(out.lastIndexOf("> screen")).contains("안 읽은 알림 0"), out);
    }
}
