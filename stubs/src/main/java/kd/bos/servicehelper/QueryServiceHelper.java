/*
 * Stand-in for the platform (not the real kd.bos API): queries on the stand-in's database. Rows are
 * keyed by the select fields as written; references come as ids.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<Map<String, Object>> rows = Query.select(entityName, selectFields, filters, orderBys, top);
        DynamicObjectType type = new DynamicObjectType(entityName, null, null, null);
        // With no rows the type built here has no properties at all, while the platform's result
        // type carries the select fields whether or not any row matched.
        if (!rows.isEmpty()) {
            for (String key : rows.get(0).keySet()) {
                type.addProperty(new DynamicProperty(key, "any", null, null));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = result.addNew();
            row.forEach(obj::set);
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> row : Query.select(entityName, selectFields, filters, orderBys, top)) {
            rows.add(new Row(row));
        }
        return new DataSet(rows);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.objects(entityName, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (Map<String, Object> row : Query.select(entityName, "id", filters, orderBys, top)) {
            if (!pks.contains(row.get("id"))) {
                pks.add(row.get("id"));
            }
        }
        return pks;
    }
}
