/*
 * A unit of database work that receives the shared connection and returns a result.
 */
package kr.zallenex.core.db;

import java.sql.Connection;

/** DB 스레드에서 연결 하나로 실행되는 작업. 값이 없는 작업은 null을 돌려준다. */
@FunctionalInterface
public interface DbTask<T> {
    T run(Connection c) throws Exception;
}
