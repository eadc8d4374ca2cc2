/*
 * Serialises all database work onto one daemon thread that owns the shared connection. submit
 * wraps each task in a future and runs tasks in submission order. After each task it restores the
 * connection to auto-commit, then completes the future with the task's value or exception. close
 * queues the database close behind pending work and waits for the thread to finish.
 */
package kr.zallenex.core.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * DB 스레드 하나가 연결을 독점하고 제출된 작업을 순서대로(FIFO) 실행한다.
 *
 * <p>future는 DB 스레드에서 완료된다. 실패하면 작업이 던진 예외 그대로 완료된다.
 * 서버 스레드가 future를 기다릴 수 있으므로 작업은 서버 스레드를 기다리면 안 된다.
 */
public final class DbExecutor {
    private final Database db;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Utopia-DB");
        t.setDaemon(true);
        return t;
    });

    public DbExecutor(Database db) {
        this.db = db;
    }

    /** 어느 스레드에서나 호출할 수 있다. 닫힌 뒤에는 실패한 future를 돌려준다. */
    public <T> CompletableFuture<T> submit(DbTask<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            thread.execute(() -> {
                Connection c = db.connection();
                T value = null;
                Throwable failure = null;
                try {
                    value = task.run(c);
                } catch (Throwable t) {
                    failure = t;
                }
                // The connection is put back in auto-commit, with anything left open rolled back,
                // before the future completes: continuations that run inline then see a clean
                // connection.
                try {
                    if (!c.getAutoCommit()) {
                        c.rollback();
                        c.setAutoCommit(true);
                    }
                } catch (SQLException e) {
                    // A cleanup failure is attached to the task's own failure rather than
                    // replacing it, so the first cause is what the caller sees.
                    if (failure != null) failure.addSuppressed(e); else failure = e;
                }
                if (failure == null) future.complete(value); else future.completeExceptionally(failure);
            });
        } catch (RejectedExecutionException closed) {
            // After shutdown, execute rejects the task, and the caller gets an already failed
            // future instead of an exception.
            future.completeExceptionally(closed);
        }
        return future;
    }

    /** 이미 받은 작업을 모두 끝낸 뒤 데이터베이스를 닫는다. 한 번만 호출한다. */
    public void close() {
        // The close is queued behind every task already accepted, so it runs on the DB thread last.
        submit(c -> {
            db.close();
            return null;
        });
        thread.shutdown();
        try {
            // Waits with no practical limit; an interrupt ends the wait early and restores the
            // interrupt flag for the caller.
            thread.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
