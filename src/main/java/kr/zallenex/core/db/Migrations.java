/*
 * Brings the schema up to the newest step. It ensures the bookkeeping table exists and reads the
 * highest applied version. It then loads each later step's SQL resource and runs that step's
 * statements, plus a bookkeeping insert, in one transaction per step. On an up-to-date database it
 * does nothing.
 */
package kr.zallenex.core.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * 스키마 마이그레이션. 각 단계는 {@code /db/<이름>.sql} 리소스이며 순서가 곧 버전(1부터)이다.
 * 적용한 버전은 schema_migrations에 기록한다.
 */
public final class Migrations {
    /** 뒤에만 덧붙인다. 이미 배포된 항목의 순서나 내용은 바꾸지 않는다. */
    private static final List<String> STEPS = List.of("001_baseline");

    private Migrations() {}

    /** 아직 적용하지 않은 단계를 차례로 적용하고, 이번에 적용한 개수를 돌려준다 (최신이면 0). */
    public static int applyAll(Connection c) throws Exception {
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS schema_migrations ("
                    + "version INTEGER PRIMARY KEY, name TEXT NOT NULL, applied_at INTEGER NOT NULL)");
        }
        int current;
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COALESCE(MAX(version), 0) FROM schema_migrations")) {
            // An empty table yields 0 through COALESCE, so a fresh database starts at version 1.
            current = rs.next() ? rs.getInt(1) : 0;
        }
        int applied = 0;
        // With STEPS holding one entry and version 0 recorded, only version 1, "001_baseline",
        // runs and 1 is returned; a second call returns 0.
        for (int version = current + 1; version <= STEPS.size(); version++) {
            String name = STEPS.get(version - 1);
            // The script is read before the transaction starts, so a missing resource fails
            // without touching the database.
            String script = script(name);
            int v = version;
            // Each step and its bookkeeping row commit together; a failure leaves the step unapplied.
            Tx.run(c, () -> {
                try (Statement s = c.createStatement()) {
                    // Line comments are removed and the text is split on semicolons; blank pieces,
                    // such as the one after the last semicolon, are skipped.
                    for (String sql : script.replaceAll("--[^\\n]*", "").split(";")) {
                        if (!sql.isBlank()) s.executeUpdate(sql);
                    }
                }
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO schema_migrations(version, name, applied_at) VALUES (?, ?, ?)")) {
                    ps.setInt(1, v);
                    ps.setString(2, name);
                    ps.setLong(3, System.currentTimeMillis());
                    ps.executeUpdate();
                }
                return null;
            });
            applied++;
        }
        return applied;
    }

    private static String script(String name) throws IOException {
        try (InputStream in = Migrations.class.getResourceAsStream("/db/" + name + ".sql")) {
            if (in == null) throw new IOException("마이그레이션 리소스 없음: " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
