/*
 * Checks that Migrations.applyAll runs its steps once. A fresh database applies at least one step,
 * a second call applies none, and the seeded schema holds four accounts owned by 'server'.
 */
package kr.zallenex.core.db;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationsTest {
    @Test
    void appliesOnceThenNothing(@TempDir Path dir) throws Exception {
        try (Database db = Database.open(dir.resolve("t.db"))) {
            assertTrue(Migrations.applyAll(db.connection()) > 0);
            // The second call must find every step already recorded and return 0.
            assertEquals(0, Migrations.applyAll(db.connection()));
            try (ResultSet rs = db.connection().createStatement().executeQuery(
                    "SELECT COUNT(*) FROM accounts WHERE owner_id = 'server'")) {
                assertEquals(4, rs.getInt(1));
            }
        }
    }
}
