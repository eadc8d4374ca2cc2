/*
 * A first run opens a 100 loan on the parcel and a one-day 200 deposit, and the database is then
 * edited so both are overdue. A second run checks that settlement paid the deposit with interest,
 * gave the land to the server, closed the loan and notified the player.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 23: the bank's settlement pays matured term deposits and forecloses loans past their deadline. */
class Job23BankSettlementTest {
    @TempDir
    Path dir;

    @Test
    void paysMaturedDepositsAndForecloses() throws Exception {
        Path world = dir.resolve("world");
        ConsoleRun.run(world, "join player1", "tick 2", "player1 /땅 구매", "player1 /기부 국고 300",
                "player1 /대출 신청 100", "player1 /은행 예금 \"1일\" 200");
        // Time passes: the deposit's real day and the loan's world days are over.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("utopia/utopia.db"));
             Statement s = c.createStatement()) {
            // Deadlines of 0 lie in the past for any clock, so the next start settles both without
            // waiting.
            s.executeUpdate("UPDATE bank_term_deposits SET matures_at = 0");
            s.executeUpdate("UPDATE bank_loans SET due_at = 0, foreclosure_at = 0");
        }
        String out = ConsoleRun.run(world, "client player1", "join player1", "tick 2",
                "player1 /돈", "player1 /땅 정보", "player1 /대출", "key key.utopia.notifications", "sleep 100", "tick 3", "screen");
        assertTrue(out.contains("잔액: 302원"), "100 in the wallet + 200 principal + 2 interest (1.1%)\n" + out);
        assertTrue(out.contains("서버 님의 땅"), "the collateral went to the server");
        assertTrue(out.contains("대출이 없습니다."), out);
        assertTrue(out.contains("200원과 이자 2원을 받았습니다. (1일 예금)"), out);
        assertTrue(out.contains("땅이 대출 105원 대신 압류되었습니다."), out);
    }
}
