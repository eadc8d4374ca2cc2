/*
 * Puts player1 in a database state where money was already taken out as cash and a cheque. It then
 * hands the player coins, that cheque and a cheque with no id, and checks that a tick deposits the
 * backed items and confiscates the rest. A second round repeats the spent cheque and adds a bill
 * beyond the cash on record, and checks that neither is honoured.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.UUID;

import kr.zallenex.core.cash.Cash;

import net.minecraft.core.UUIDUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 20: old cash and a valid cheque in the inventory turn back into balance; unknown or spent cheques and unbacked cash are confiscated. */
class Job20CashRecallTest {
    @TempDir
    Path dir;

    @Test
    void carriedCashAndChequeAreRecalled() throws Exception {
        Path world = dir.resolve("world");
        // This first run creates the world and its database, so the rows written below have tables
        // to go into; the second run reopens the same world.
        ConsoleRun.run(world, "join player1");
        // The money player1 took out as cash and a cheque in the days when those items were still issued.
        UUID id = UUIDUtil.m_235879_("player1");
        long now = System.currentTimeMillis();
        String cheque;
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("utopia/utopia.db"))) {
            Cash.withdraw(c, id, 300, now);
            cheque = Cash.issueCheque(c, id, 100, now).orElseThrow();
        }
        String out = ConsoleRun.run(world, "client player1", "join player1", "player1 /돈",
                "give player1 utopia:coin_100 3", "give player1 utopia:cheque{ChequeId:\"" + cheque + "\"}",
                "give player1 utopia:cheque", "tick 21", "player1 /돈", "player1 /거래내역",
                // Spent once, the cheque is worth nothing; cash beyond what was ever taken out is not honoured.
                "give player1 utopia:cheque{ChequeId:\"" + cheque + "\"}", "give player1 utopia:bill_1000", "tick 20");
        // Before any recall the wallet holds 500 − 300 cash − 100 cheque = 100.
        assertTrue(ConsoleRun.reply(out, "player1 /돈").contains("잔액: 100원"), out);
        assertTrue(out.contains("[client] toast: 현금을 지갑에 넣었습니다 / 들고 있던 현금 400원을 지갑으로 옮겼습니다."), out);
        assertTrue(out.contains("옛 화폐 압수(UNKNOWN_CHEQUE): player1 1 cheque"), out);
        // The three 100 coins and the 100 cheque bring the wallet back to 500.
        assertTrue(out.substring(out.lastIndexOf("> player1 /돈")).contains("잔액: 500원"), out);
        String history = ConsoleRun.reply(out, "player1 /거래내역");
        assertTrue(history.contains("← 현금 입금  +300") && history.contains("← 수표 입금  +100"), history);
        String again = out.substring(out.lastIndexOf("> tick 20"));
        assertTrue(again.contains("(ALREADY_REDEEMED): player1 1 cheque") && again.contains("(CASH_SHORT): player1 1 bill_1000"), again);
    }
}
