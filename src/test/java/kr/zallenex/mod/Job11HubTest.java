/*
 * Drives the hub through its key, its command and its letter shortcuts. Right-clicking a tile
 * twice adds and then removes a favourite, W opens the wallet, the hub key closes what is open,
 * and X opens the admin app only for an op.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: the hub key lifts the tablet hub; categories, favourites, letter shortcuts; the admin app for admins only. */
class Job11HubTest {
    @TempDir
    Path dir;

    @Test
    void hubOpensAppsAndClosesByItsKey() throws Exception {
        // The first hub key press opens the hub. The key pressed while the wallet is open closes
        // it, and the third press reopens the hub for the X check.
        String out = ConsoleRun.run(dir.resolve("world"), "client player1", "join player1",
                "key key.utopia.open_hub", "tick 6", "click 돈·경제",
                "rclick 지갑", "tick 5", "rclick 지갑",
                "press W",
                "key key.utopia.open_hub", "tick 10",
                "key key.utopia.open_hub", "tick 6", "press X", "tick 3", "screen");
        // reply returns the first press, the one that opened the hub.
        assertTrue(ConsoleRun.reply(out, "key key.utopia.open_hub").contains("screen: HubScreen \"유토피아\""), out);
        assertTrue(out.contains("즐겨찾기에 추가했습니다") && out.contains("즐겨찾기에서 뺐습니다"), out);
        assertTrue(ConsoleRun.reply(out, "press W").contains("screen: WalletScreen \"지갑\""), out);
        // "tick 10" appears only once, right after the key press that closed the wallet.
        assertTrue(ConsoleRun.reply(out, "tick 10").contains("screen: none"), out);
        // X is the admin app's letter: without the admin role it opens nothing.
        assertTrue(ConsoleRun.reply(out, "screen").contains("[screen] HubScreen"), out);
    }

    @Test
    void adminGetsAdminAppFromHubCommand() throws Exception {
        // boss joins as op and opens the hub with /허브 instead of the key. The 정보 category is where
        // the admin tile is shown.
        String out = ConsoleRun.run(dir.resolve("world"), "client boss", "join boss op",
                "boss /허브", "tick 6", "click 정보", "screen", "press X");
        assertTrue(ConsoleRun.reply(out, "screen").contains("AppTile[관리]"), out);
        assertTrue(ConsoleRun.reply(out, "press X").contains("screen: AdminAppScreen"), out);
    }
}
