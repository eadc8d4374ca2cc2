/*
 * Runs one wealth-tax collection over three players and checks the whole result. Collection
 * assesses assets against a median base, takes the tax from the wallet and then from savings, and
 * records the shortfall as land arrears. It also keeps a history per period key and refuses a
 * second collection for the same key.
 */
package kr.zallenex.core.tax;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.zallenex.core.bank.Bank;
import kr.zallenex.core.bank.BankRules;
import kr.zallenex.core.db.Database;
import kr.zallenex.core.db.Migrations;
import kr.zallenex.core.land.ChunkKey;
import kr.zallenex.core.land.Claims;
import kr.zallenex.core.land.LandPricing;
import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.market.LandTax;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.player.PlayerRepository;

class WealthTaxTest {
    @Test
    void bracketsThenShortfallFromSavingsThenArrears(@TempDir Path dir) throws Exception {
        try (Database db = Database.open(dir.resolve("t.db"))) {
            Connection c = db.connection();
            Migrations.applyAll(c);
            long now = 1_000_000_000L;
            // a and b are there only to set the median. Their 1,000 and 2,000 lie below 3×2,000 =
            // 6,000, so only rich is assessed.
            UUID a = player(c, 1_000, now), b = player(c, 2_000, now), rich = player(c, 600, now);
            BankRules bank = new BankRules(0, 0, 0, 5000, 100, 24_000, 0);
            // The deposit leaves rich with 100 in the wallet and 500 in savings.
            Bank.deposit(c, rich, 500, bank, 0, now);
            // One standard-height chunk (y 53..73) at a flat 50000: rich holds 100 + 500 + 50000 = 50600.
            Claims.insert(c, new ChunkKey("minecraft:overworld", 0, 0), 53, 73,
                    OwnerType.PLAYER, rich.toString(), null, now);
            // The expected numbers read each "multiple:rate" pair as assets above multiple×base,
            // taxed at rate hundredths of a percent. "3:100" gives 1% above 6,000, and "10:200"
            // gives 2% above 20,000.
            var policy = new WealthTax.Policy(true, WealthTax.parse("10:200, 3:100"), 1_000, 86_400_000L,
                    LandPricing.Policy.flat(50_000));

            // 42 is the period key; history and the repeat collection below use the same key.
            List<WealthTax.Assessment> out = WealthTax.collect(c, policy, 42L, bank, 0, 0, now);

            // Base = median(1000, 2000, 50600) = 2000: (50600 − 6000) × 1% + (50600 − 20000) × 2%.
            assertEquals(1, out.size());
            WealthTax.Assessment w = out.get(0);
            assertEquals(50_600, w.assets());
            assertEquals(2_000, w.base());
            // 44,600×1% = 446 and 30,600×2% = 612, which makes 1,058.
            assertEquals(446 + 612, w.tax());
            // Wallet 100 + savings 500 paid; the rest is arrears.
            assertEquals(458, w.arrears());
            assertEquals(458, LandTax.arrears(c, OwnerType.PLAYER, rich.toString()));
            // The treasury holds exactly the 600 paid, so a and b paid nothing.
            assertEquals(600, Accounts.balance(c, Accounts.system(c, AccountType.TREASURY)));
            assertEquals(0, Accounts.balance(c, Accounts.account(c, AccountType.SAVINGS, rich.toString(), now)));
            assertEquals(w, WealthTax.history(c, rich, 12).get(42L));
            // A second collection with the same period key assesses no one.
            assertTrue(WealthTax.collect(c, policy, 42L, bank, 0, 0, now).isEmpty());
        }
    }

    /**
     * Mints the given amount straight into a new player's wallet. The name is the first eight
     * characters of the player's UUID.
     */
    private static UUID player(Connection c, long wallet, long now) throws Exception {
        UUID p = UUID.randomUUID();
        PlayerRepository.upsertOnJoin(c, p, p.toString().substring(0, 8), now);
        Ledger.transfer(c, Accounts.system(c, AccountType.MINT), Accounts.playerAccount(c, p, now),
                wallet, "admin.give", null, null, null, now);
        return p;
    }
}
