package kr.zallenex.core.db;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Utopia SQLite 파일과 그 위의 단일 연결. 연결은 세션 내내 하나이며 auto-commit 상태로 시작한다.
 * 외래 키 강제는 켜지 않는다 (땅 삭제 등이 연결 행보다 먼저 지운다).
 */
public final class Database implements AutoCloseable {
    private final Connection connection;

    private Database(Connection connection) {
        this.connection = connection;
    }

    public static Database open(Path file) throws SQLException {
        // The driver is called directly instead of through DriverManager, which may not see drivers
        // loaded by a mod class loader.
        Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.toAbsolutePath(), new Properties());
        try (Statement s = c.createStatement()) {
            s.execute("PRAGMA journal_mode=WAL");
            s.execute("PRAGMA synchronous=NORMAL");
            s.execute("PRAGMA busy_timeout=5000");
        } catch (SQLException e) {
            c.close();
            throw e;
        }
        return new Database(c);
    }

    /** 세션 내내 같은 인스턴스. 작업은 {@link DbExecutor}의 DB 스레드에서만 쓴다 (시작 전 준비 단계 제외). */
    public Connection connection() {
        return connection;
    }

    @Override
    public void close() throws SQLException {
        // Closing ends the shared connection for every holder of connection().
        connection.close();
    }
}
