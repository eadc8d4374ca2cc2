/*
 * Borrows against the player's own parcel, with the treasury funded by a donation, and repays in
 * two steps. A second test checks the ways a loan application is refused. A third writes two
 * wall-clock loans straight into a migrated database and converts them with Bank.migrateWorldTime.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kr.zallenex.core.bank.Bank;
import kr.zallenex.core.bank.BankRules;
import kr.zallenex.core.db.Database;
import kr.zallenex.core.db.Migrations;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 22: a player borrows against the parcel underfoot and repays the loan. */
class Job22LoanTest {
    @TempDir
    Path dir;

    @Test
    void borrowsAgainstOwnParcelAndRepays() throws Exception {
        // The 300 donation is what the bank lends from; the second test shows a 500 loan refused
        // while the treasury holds only 300.
        String out = ConsoleRun.run(dir.resolve("world"), "join player1", "tick 2",
                "player1 /땅 구매", "player1 /기부 국고 300",
                "player1 /대출 신청 100", "player1 /대출",
                "player1 /대출 상환 30", "player1 /대출 상환 500 1", "player1 /대출", "player1 /돈");
        // A loan of 100 owes 105; repaying 30 leaves 75, and the 500 offered for loan 1 is cut to
        // those 75.
        assertTrue(out.contains("돈을 빌렸습니다."), out);
        assertTrue(out.contains("대출 #1 · 남은 돈 105원 · 담보 0,0 y54~74"), "the status lists the loan with interest and collateral");
        assertTrue(out.contains("대출 1/1건 · 건당 담보 최대 8칸"), out);
        assertTrue(out.contains("대출이 없습니다. 최대"), "the second repayment, clamped to the balance, closes it");
        assertTrue(out.contains("잔액: 195원"), "500 - 300 donated + 100 borrowed - 105 repaid");
    }

    @Test
    void refusesWithoutParcelOverLimitOverTreasuryTwiceAndUnknownLoans() throws Exception {
        // The first application is made at 100,64,100, off the player's land, and the player then
        // returns to 0,64,0 to buy the parcel there. Of the two applications of 100, the second is
        // refused while the first loan is open, and loan 9 does not exist.
        String out = ConsoleRun.run(dir.resolve("world"), "join player1", "tick 2",
                "tp player1 100 64 100", "player1 /대출 신청 100", "tp player1 0 64 0",
                "player1 /땅 구매", "player1 /기부 국고 300",
                "player1 /대출 신청 900", "player1 /대출 신청 500",
                "player1 /대출 신청 100", "player1 /대출 신청 100", "player1 /대출 상환 10 9");
        assertTrue(out.contains("여기는 내 땅이 아닙니다."), out);
        assertTrue(out.contains("대출 한도를 넘습니다."), "80% of the parcel's 1,005 is below 900");
        assertTrue(out.contains("은행에 빌려줄 돈이 부족합니다."), "the treasury holds only 300");
        assertTrue(out.contains("이미 대출이 있습니다."), "one loan per player");
        assertTrue(out.contains("갚을 대출이 없습니다."), out);
    }

    /** The move to world-clock deadlines converts each of a player's loans by its own wall-clock terms. */
    @Test
    void worldClockMigrationKeepsEachLoansDeadlines() throws Exception {
        try (Database db = Database.open(dir.resolve("t.db"))) {
            Connection c = db.connection();
            Migrations.applyAll(c);
            // An hour of wall-clock time was a legacy tick's 3,600 ms × 1,000.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO bank_loans(player_uuid, balance, due_at, foreclosure_at) VALUES (?, ?, ?, ?)")) {
                // Two rows for the same player with different terms check that each row is
                // converted by its own deadlines.
                for (long hours : new long[] {1, 2}) {
                    ps.setString(1, "p");
                    ps.setLong(2, 100);
                    ps.setLong(3, hours * 3_600_000L);
                    ps.setLong(4, hours * 7_200_000L);
                    ps.executeUpdate();
                }
            }
            Bank.migrateWorldTime(c, new BankRules(0, 0, 0, 5000, 100, 24_000, 0), 0, 0);
            List<String> deadlines = new ArrayList<>();
            try (ResultSet rs = c.createStatement().executeQuery("SELECT due_at, foreclosure_at FROM bank_loans ORDER BY id")) {
                while (rs.next()) deadlines.add(rs.getLong(1) + "/" + rs.getLong(2));
            }
            // One hour, 3,600,000 ms, becomes 1,000 and its 7,200,000 foreclosure becomes 2,000;
            // the two-hour loan doubles both.
            assertEquals(List.of("1000/2000", "2000/4000"), deadlines);
        }
    }
}
