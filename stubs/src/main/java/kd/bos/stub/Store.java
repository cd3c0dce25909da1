/*
 * Stand-in for the platform (not the real kd.bos API): the data layer. One embedded H2 database,
 * URL from the system property kd.db.url; tables are made from the metadata on first use. Objects
 * are loaded whole, saved with their entries, sub-entries and multi-basedata rows, and deleted
 * with them; new ids come from one sequence. Each thread has its own connection and transaction.
 */
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public final class Store {
    public static final String DEFAULT_URL = "jdbc:h2:./data/fcc";
    private static final Set<String> READY = Collections.synchronizedSet(new HashSet<>());
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static final ThreadLocal<String> CONNECTION_URL = new ThreadLocal<>();
    private static final ThreadLocal<Deque<Savepoint>> TRANSACTIONS = ThreadLocal.withInitial(ArrayDeque::new);

    private Store() {
    }

    public static String url() {
        return System.getProperty("kd.db.url", DEFAULT_URL);
    }

    /** This thread's connection to the database of kd.db.url, with the tables made. */
    public static Connection connection() {
        String url = url();
        try {
            Connection c = CONNECTION.get();
            if (c == null || !url.equals(CONNECTION_URL.get()) || c.isClosed()) {
                c = DriverManager.getConnection(url, "sa", "");
                CONNECTION.set(c);
                CONNECTION_URL.set(url);
                TRANSACTIONS.get().clear();
                if (READY.add(url)) {
                    createTables(c);
                }
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTables(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS stub_id_seq START WITH 1000000");
            for (MainEntityType type : Metadata.entities().values()) {
                createTable(st, type);
            }
        }
    }

    private static void createTable(Statement st, DynamicObjectType type) throws SQLException {
        StringJoiner cols = new StringJoiner(", ");
        cols.add(type.getPkColumn() + " BIGINT PRIMARY KEY");
        if (type.getParentColumn() != null) {
            cols.add(type.getParentColumn() + " BIGINT");
        }
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.isCollection()) {
                createTable(st, p.getItemType());
            } else if (!p.getColumn().equals(type.getPkColumn())) {
                cols.add(p.getColumn() + " " + sqlType(p.getKind()));
            }
        }
        st.execute("CREATE TABLE IF NOT EXISTS " + type.getTable() + " (" + cols + ")");
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "int":
                return "INT";
            case "long":
            case "ref":
            case "itemref":
                return "BIGINT";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    public static long newId() {
        try (Statement st = connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR stub_id_seq")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- transactions: the outermost begin turns auto-commit off, inner ones take a savepoint ----

    public static void begin() {
        try {
            Connection c = connection();
            Deque<Savepoint> stack = TRANSACTIONS.get();
            if (stack.isEmpty() && c.getAutoCommit()) {
                c.setAutoCommit(false);
                stack.push(new NoSavepoint());
            } else {
                stack.push(c.setSavepoint());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void commit() {
        end(false);
    }

    public static void rollback() {
        end(true);
    }

    private static void end(boolean rollback) {
        try {
            Connection c = connection();
            Savepoint sp = TRANSACTIONS.get().pop();
            if (sp instanceof NoSavepoint) {
                if (rollback) {
                    c.rollback();
                } else {
                    c.commit();
                }
                c.setAutoCommit(true);
            } else if (rollback) {
                c.rollback(sp);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Marks the outermost transaction, which ends with commit or rollback, not a savepoint. */
    private static final class NoSavepoint implements Savepoint {
        public int getSavepointId() {
            return 0;
        }

        public String getSavepointName() {
            return "";
        }
    }

    // ---- plain SQL ----

    public static PreparedStatement prepare(String sql, Collection<?> params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        int i = 1;
        for (Object p : params) {
            ps.setObject(i++, p instanceof Date ? new Timestamp(((Date) p).getTime()) : p);
        }
        return ps;
    }

    public static int update(String sql, Collection<?> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // ---- load ----

    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> list = load(Metadata.entity(entity), Collections.singletonList(DynamicObject.idOf(pk)));
        return list.isEmpty() ? null : list.get(0);
    }

    /** Whole objects by id, in the order of ids; ids == null loads all. */
    public static List<DynamicObject> load(DynamicObjectType type, List<Long> ids) {
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        for (Object[] row : readRows(type, type.getPkColumn(), ids)) {
            DynamicObject obj = (DynamicObject) row[0];
            rows.put(DynamicObject.idOf(obj.getPkValue()), obj);
        }
        if (ids == null) {
            return new ArrayList<>(rows.values());
        }
        List<DynamicObject> result = new ArrayList<>(ids.size());
        for (Long id : new java.util.LinkedHashSet<>(ids)) {
            DynamicObject row = rows.get(id);
            if (row != null) {
                result.add(row);
            }
        }
        return result;
    }

    /** Rows whose keyColumn is in keys (all when null), each as {object, owner id}, with their collections. */
    private static List<Object[]> readRows(DynamicObjectType type, String keyColumn, List<Long> keys) {
        List<Object[]> result = new ArrayList<>();
        if (keys != null && keys.isEmpty()) {
            return result;
        }
        String sql = "SELECT * FROM " + type.getTable()
                + (keys == null ? "" : " WHERE " + keyColumn + " IN (" + marks(keys.size()) + ")")
                + " ORDER BY " + (type.getProperty("seq") != null ? "fseq, " : "") + type.getPkColumn();
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        try (PreparedStatement ps = prepare(sql, keys == null ? Collections.emptyList() : keys);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject obj = new DynamicObject(type);
                for (DynamicProperty p : type.getProperties().values()) {
                    if (!p.isCollection()) {
                        obj.set(p.getName(), read(rs, p));
                    }
                }
                byId.put(DynamicObject.idOf(obj.getPkValue()), obj);
                result.add(new Object[]{obj, type.getParentColumn() == null ? 0L : rs.getLong(type.getParentColumn())});
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.isCollection() && !byId.isEmpty()) {
                DynamicObjectType rowType = p.getItemType();
                for (Object[] child : readRows(rowType, rowType.getParentColumn(), new ArrayList<>(byId.keySet()))) {
                    DynamicObject owner = byId.get((Long) child[1]);
                    owner.getDynamicObjectCollection(p.getName()).add((DynamicObject) child[0]);
                }
            }
        }
        return result;
    }

    private static Object read(ResultSet rs, DynamicProperty p) throws SQLException {
        String c = p.getColumn();
        switch (p.getKind()) {
            case "int":
                return rs.getInt(c);
            case "long":
            case "ref":
            case "itemref":
                return rs.getLong(c);
            case "bool":
                return DynamicObject.toBoolean(rs.getString(c));
            case "date":
                Timestamp ts = rs.getTimestamp(c);
                return ts == null ? null : new Date(ts.getTime());
            case "mtext":
                String text = rs.getString(c);
                return new LocaleString(text == null ? "" : text);
            default:
                String s = rs.getString(c);
                return s == null ? "" : s;
        }
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    // ---- save and delete ----

    /** Writes each object whole; new objects and rows get ids, which are set on them. */
    public static void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        long id = DynamicObject.idOf(obj.getPkValue());
        if (id == 0) {
            id = newId();
            obj.set("id", id);
        }
        deleteChildren(type, Collections.singletonList(id));
        writeRow(type, obj, id, null, 0, true);
    }

    private static void writeRow(DynamicObjectType type, DynamicObject obj, long id, Long ownerId, int index, boolean merge) {
        List<String> cols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        cols.add(type.getPkColumn());
        params.add(id);
        if (ownerId != null) {
            cols.add(type.getParentColumn());
            params.add(ownerId);
        }
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.isCollection() || p.getColumn().equals(type.getPkColumn())) {
                continue;
            }
            Object v = obj.getRaw(p.getName());
            if ("seq".equals(p.getName()) && DynamicObject.idOf(v) == 0) {
                v = index + 1;
                obj.set("seq", v);
            }
            cols.add(p.getColumn());
            params.add(column(p, v));
        }
        String sql = (merge ? "MERGE INTO " : "INSERT INTO ") + type.getTable() + " (" + String.join(", ", cols) + ")"
                + (merge ? " KEY (" + type.getPkColumn() + ")" : "") + " VALUES (" + marks(cols.size()) + ")";
        update(sql, params);
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.isCollection()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    long rowId = DynamicObject.idOf(row.getPkValue());
                    if (rowId == 0) {
                        rowId = newId();
                        row.set("id", rowId);
                    }
                    writeRow(p.getItemType(), row, rowId, id, i, false);
                }
            }
        }
    }

    /** A value as its column holds it: references as ids, booleans as '1'/'0', dates as timestamps. */
    private static Object column(DynamicProperty p, Object v) {
        switch (p.getKind()) {
            case "int":
                return (int) DynamicObject.idOf(v);
            case "long":
            case "ref":
            case "itemref":
                return DynamicObject.idOf(v);
            case "bool":
                return DynamicObject.toBoolean(v) ? "1" : "0";
            case "date":
                return v instanceof Date ? new Timestamp(((Date) v).getTime()) : null;
            default:
                return v == null ? "" : v.toString();
        }
    }

    public static void delete(DynamicObjectType type, List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        deleteChildren(type, ids);
        update("DELETE FROM " + type.getTable() + " WHERE " + type.getPkColumn() + " IN (" + marks(ids.size()) + ")", ids);
    }

    private static void deleteChildren(DynamicObjectType type, List<Long> ownerIds) {
        for (DynamicProperty p : type.getProperties().values()) {
            if (!p.isCollection()) {
                continue;
            }
            DynamicObjectType rowType = p.getItemType();
            List<Long> rowIds = new ArrayList<>();
            String sql = "SELECT " + rowType.getPkColumn() + " FROM " + rowType.getTable() + " WHERE "
                    + rowType.getParentColumn() + " IN (" + marks(ownerIds.size()) + ")";
            try (PreparedStatement ps = prepare(sql, ownerIds); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rowIds.add(rs.getLong(1));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            if (!rowIds.isEmpty()) {
                deleteChildren(rowType, rowIds);
                update("DELETE FROM " + rowType.getTable() + " WHERE " + rowType.getParentColumn()
                        + " IN (" + marks(ownerIds.size()) + ")", ownerIds);
            }
        }
    }
}
