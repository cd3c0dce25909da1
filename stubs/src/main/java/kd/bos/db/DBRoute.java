/*
 * Stand-in for the platform (not the real kd.bos API): a database route; every route uses the one
 * H2 database of kd.db.url.
 */
package kd.bos.db;

public class DBRoute {
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
