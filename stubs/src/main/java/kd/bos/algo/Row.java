/*
 * Stand-in for the platform (not the real kd.bos API): one row of a DataSet, by select field.
 */
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        return DynamicObject.idOf(values.get(field));
    }

    public Integer getInteger(String field) {
        return (int) DynamicObject.idOf(values.get(field));
    }

    public Boolean getBoolean(String field) {
        return DynamicObject.toBoolean(values.get(field));
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : v.toString();
    }

    public Date getDate(String field) {
        Object v = values.get(field);
        return v instanceof Date ? (Date) v : null;
    }
}
