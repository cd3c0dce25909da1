/*
 * Tests seed rows with sql, run one operation through run, then read the outcome back with rows,
 * one and messages. The database and user are chosen per test in freshDatabase, before any test
 * body runs. The option field holds the option of the latest run so a test can inspect the
 * variables the plug-ins left on it.
 */
package kd.fi.fcc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** Each test gets a fresh in-memory database, user 1 as the current user, and SQL helpers. */
public abstract class FccTestCase {
    /**
     * Counter that gives each test its own database name, such as fcc1 and then fcc2, so no rows
     * carry over between tests.
     */
    private static final AtomicInteger DB = new AtomicInteger();

    @BeforeEach
    void freshDatabase() {
        // DB_CLOSE_DELAY=-1 keeps an H2 in-memory database open after its last connection closes,
        // so rows written by sql are still there when rows reads them.
        System.setProperty("kd.db.url", "jdbc:h2:mem:fcc" + DB.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        // The flow tests expect this id in fcanconfirmuserid.
        System.setProperty("kd.user.id", "1");
    }

    protected static void sql(String... statements) {
        for (String s : statements) {
            // Each statement runs alone and without parameters, so seed values are written into
            // the SQL text.
            Store.update(s, List.of());
        }
    }

    protected static List<Map<String, Object>> rows(String sql, Object... params) {
        List<Map<String, Object>> result = new ArrayList<>();
        try (PreparedStatement ps = Store.prepare(sql, Arrays.asList(params)); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // Labels are lowercased, so tests can use keys such as "fflowstatus" whatever
                    // case the database reports. The LinkedHashMap keeps select order, which one
                    // and the values() calls in tests rely on.
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                result.add(row);
            }
        } catch (Exception e) {
            // Any SQL or store failure becomes unchecked and fails the test.
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** The first column of the first row. */
    protected static Object one(String sql, Object... params) {
        List<Map<String, Object>> r = rows(sql, params);
        // Returns null both when there are no rows and when the first value is null.
        return r.isEmpty() ? null : r.get(0).values().iterator().next();
    }

    /** The option of the last run, with the variables the plug-ins left. */
    protected static OperateOption option;

    /** Runs an operation as the host does; variables as name=value. */
    protected static OperationResult run(String entity, String operation, Object[] data, String... variables) {
        // A new option on each call keeps variables of an earlier run from reaching this one.
        option = OperateOption.create();
        for (String v : variables) {
            // The limit of 2 splits at the first "=", so "a=b=c" gives name a and value "b=c". An
            // entry without "=" throws ArrayIndexOutOfBoundsException.
            String[] kv = v.split("=", 2);
            option.setVariableValue(kv[0], kv[1]);
        }
        return OperationServiceHelper.executeOperation(operation, entity, data, option);
    }

    protected static OperationResult run(String entity, String operation, long pk, String... variables) {
        return run(entity, operation, new Object[]{pk}, variables);
    }

    protected static List<String> messages(OperationResult result) {
        // Gives the message of each error info in order, or an empty list when there are none.
        return result.getAllErrorInfo().stream().map(ValidationErrorInfo::getMessage).collect(Collectors.toList());
    }
}
