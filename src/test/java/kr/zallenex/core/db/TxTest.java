/*
 * Checks Tx's rollback rules on a migrated database. runOrAbort undoes writes on Tx.Abort and
 * returns the value the Abort carried. run undoes writes and rethrows the same exception. A nested
 * run joins the outer transaction.
 */
package kr.zallenex.core.db;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TxTest {
    @TempDir Path dir;
    Database db;
    Connection c;

    /**
     * Each test gets a new database file in its own temp directory, so a write kept by one test
     * cannot leak into another.
     */
    @BeforeEach
    void open() throws Exception {
        db = Database.open(dir.resolve("t.db"));
        c = db.connection();
        Migrations.applyAll(c);
    }

    @AfterEach
    void close() throws Exception {
        db.close();
    }

    @Test
    void abortRollsBackAndReturnsItsResult() throws Exception {
        Object r = Tx.runOrAbort(c, () -> {
            Kv.setLong(c, "k", 1);
            throw new Tx.Abort("no");
        });
        assertEquals("no", r);
        assertEquals(0, Kv.getLong(c, "k", 0));
        // After the rollback, the connection is back in auto-commit mode.
        assertTrue(c.getAutoCommit());
    }

    @Test
    void exceptionRollsBackAndPropagates() throws Exception {
        IllegalStateException boom = new IllegalStateException();
        // assertSame shows that the exception is rethrown as the same instance, not wrapped.
        assertSame(boom, assertThrows(IllegalStateException.class, () -> Tx.run(c, () -> {
            Kv.setLong(c, "k", 1);
            throw boom;
        })));
        assertEquals(0, Kv.getLong(c, "k", 0));
    }

    @Test
    void nestedRunJoinsOuterTransaction() throws Exception {
        assertThrows(IllegalStateException.class, () -> Tx.run(c, () -> {
            // The inner run does not commit by itself, so the outer failure also undoes its write
            // of k.
            Tx.run(c, () -> {
                Kv.setLong(c, "k", 1);
                return null;
            });
            throw new IllegalStateException();
        }));
        assertEquals(0, Kv.getLong(c, "k", 0));
    }
}
