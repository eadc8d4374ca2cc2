/*
 * Wraps a body in a transaction according to the connection's current auto-commit state, so the
 * same code can run on its own or nested inside another Tx call.
 */
package kr.zallenex.core.db;

import java.sql.Connection;
import java.sql.Savepoint;

/**
 * 트랜잭션 경계 규칙.
 *
 * <ul>
 *   <li>연결이 auto-commit 상태일 때의 {@link #run}이 바깥 트랜잭션이다: 본문이 끝나면 커밋하고,
 *       어떤 예외든 롤백한 뒤 다시 던진다. 끝나면 auto-commit으로 되돌린다.</li>
 *   <li>이미 트랜잭션 안에서 부른 {@link #run}은 바깥 트랜잭션에 합류한다: 커밋도 롤백도 하지 않고
 *       예외를 그대로 올려 보낸다. 바깥이 롤백하면 안쪽에서 쓴 것도 함께 되돌려진다.</li>
 *   <li>{@link #runOrAbort}는 {@link Abort}를 실패 결과로 바꾼다: 본문이 쓴 것을 되돌리고
 *       {@code abort.result}를 돌려준다. 트랜잭션 안에서는 세이브포인트까지만 되돌리므로 바깥
 *       트랜잭션은 계속 쓸 수 있다. 다른 예외는 되돌린 뒤 다시 던진다.</li>
 *   <li>{@code Kv}, {@code AuditLog}처럼 연결을 받는 쓰기는 커밋하지 않으며 호출한 쪽 트랜잭션에 속한다.
 *       {@code Ledger.transfer}는 스스로 커밋하므로 트랜잭션 안에서는
 *       {@code Ledger.transferInTransaction}을 쓴다.</li>
 * </ul>
 */
public final class Tx {
    private Tx() {}

    @FunctionalInterface
    public interface Body<T> {
        T run() throws Exception;
    }

    /** 본문의 쓰기를 되돌리고 {@link #result}를 {@link #runOrAbort}의 결과로 돌려주게 한다. */
    public static final class Abort extends RuntimeException {
        /**
         * Read back through an unchecked cast, so it must match the type that runOrAbort's caller
         * expects, or the caller gets a ClassCastException.
         */
        public final Object result;

        public Abort(Object result) {
            this.result = result;
        }
    }

    public static <T> T run(Connection c, Body<T> body) throws Exception {
        if (!c.getAutoCommit()) return body.run();
        c.setAutoCommit(false);
        try {
            T result = body.run();
            c.commit();
            return result;
        } catch (Throwable failure) {
            c.rollback();
            throw failure;
        } finally {
            // Runs after commit and after rollback alike, so the next statement on the shared
            // connection is in auto-commit again.
            c.setAutoCommit(true);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T runOrAbort(Connection c, Body<T> body) throws Exception {
        if (c.getAutoCommit()) {
            try {
                return run(c, body);
            } catch (Abort abort) {
                // run has already rolled back.
                return (T) abort.result;
            }
        }
        // The savepoint marks where the body starts; releasing it on success keeps the body's
        // writes in the outer transaction.
        Savepoint savepoint = c.setSavepoint();
        try {
            T result = body.run();
            c.releaseSavepoint(savepoint);
            return result;
        } catch (Throwable failure) {
            c.rollback(savepoint);
            // Released after the rollback too, so savepoints do not pile up on the connection.
            c.releaseSavepoint(savepoint);
            if (failure instanceof Abort abort) return (T) abort.result;
            throw failure;
        }
    }
}
