/*
 * Stand-in for the platform (not the real kd.bos API): runs the given SQL on this thread's
 * connection to the one H2 database, inside the operation's transaction when there is one.
 * java.util.Date parameters are bound as timestamps.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.stub.Store;

public class DB {
    public static boolean execute(DBRoute route, String sql) {
        Store.update(sql, Collections.emptyList());
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sb) {
        Store.update(sb.getSql(), sb.getParams());
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Store.update(sql, Arrays.asList(params.get(i)));
        }
        return counts;
    }

    public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Store.prepare(sb.getSql(), sb.getParams()); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
