/*
 * Builds one player's credit history in a fresh database and checks the score, grade,
 * loan-to-value and rate that Credit.score derives under the default policy.
 */
package kr.zallenex.core.credit;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.zallenex.core.bank.Bank;
import kr.zallenex.core.bank.BankRules;
import kr.zallenex.core.db.Database;
import kr.zallenex.core.db.Migrations;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.player.PlayerRepository;

class CreditTest {
    private static final long DAY = 86_400_000L;

    @Test
    void scoreAndGradeFromEventsSavingsAndAge(@TempDir Path dir) throws Exception {
        try (Database db = Database.open(dir.resolve("t.db"))) {
            Connection c = db.connection();
            Migrations.applyAll(c);
            UUID p = UUID.randomUUID();
            // now is 1,000 days, so the entry placed 100 days earlier still has a positive time.
            long now = 1_000 * DAY;
            // The join time is ten days before now, which supplies the age term of 10×2.
            PlayerRepository.upsertOnJoin(c, p, "p", now - 10 * DAY);
            // The 12,000 is minted into the wallet first, so the deposit below has funds to move
            // into savings; that deposit supplies the savings term 12×5.
            Ledger.transfer(c, Accounts.system(c, AccountType.MINT), Accounts.playerAccount(c, p, now),
                    12_000, "admin.give", null, null, null, now);
            Bank.deposit(c, p, 12_000, new BankRules(0, 0, 0, 5000, 100, 24_000, 0), 0, now);
            // Two on-time notes and one foreclosure fall inside the window and give +2×30 and
            // −200.
            Credit.note(c, p, "loan.ontime", now - DAY, "#1");
            Credit.note(c, p, "loan.ontime", now - 2 * DAY, "#2");
            Credit.note(c, p, "loan.foreclosed", now - 3 * DAY, "#3");
            Credit.note(c, p, "loan.foreclosed", now - 100 * DAY, "#0"); // outside the 90-day window

            Credit.Score s = Credit.score(c, p, Credit.Policy.defaults(), now, 0);
            // 700 + 2×30 − 200 + savings 12×5 + age 10×2
            assertEquals(640, s.score());
            // Grade 7, an 80% loan-to-value and a 125% rate are what the defaults map a score of
            // 640 to.
            assertEquals(7, s.grade());
            assertEquals(80, s.ltvPercent());
            assertEquals(125, s.ratePercent());
        }
    }
}
