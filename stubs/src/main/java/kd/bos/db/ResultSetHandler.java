/*
 * Stand-in for the platform (not the real kd.bos API): reads a JDBC result set into a value.
 */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
