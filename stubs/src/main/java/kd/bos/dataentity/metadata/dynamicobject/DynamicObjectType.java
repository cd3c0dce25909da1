/*
 * Stand-in for the platform (not the real kd.bos API): the type of an entity, entry row or
 * multi-basedata row, with its table and columns; a type without a table holds query results.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final String table;
    private final String pkColumn;
    private final String parentColumn;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table, String pkColumn, String parentColumn) {
        this.name = name;
        this.table = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    /** Column holding the owner's id; null for a header. */
    public String getParentColumn() {
        return parentColumn;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String key) {
        return properties.get(key);
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
