/*
 * Stand-in for the platform (not the real kd.bos API): the header type of an entity.
 */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String table) {
        super(name, table, "fid", null);
    }

    /** The header's fields, entries included, by key. */
    public Map<String, DynamicProperty> getAllFields() {
        return getProperties();
    }
}
