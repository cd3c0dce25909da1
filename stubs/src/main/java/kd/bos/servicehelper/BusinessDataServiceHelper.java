/*
 * Stand-in for the platform (not the real kd.bos API): loads whole objects from the stand-in's
 * database (select lists are accepted, not needed); the "FromCache" forms read the database too.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<Long> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(DynamicObject.idOf(pk));
        }
        return Store.load(type, ids).toArray(new DynamicObject[0]);
    }

    /**
     * selectProperties is ignored here and the whole object is filled, so reading a field left out
     * of the list works in tests; on the platform only the listed fields are loaded, and reading
     * any other field of the result fails.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Query.objects(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.loadSingle(pk, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(load(pks, Metadata.entity(entityName)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(load(entityName, selectProperties, filters));
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.entity(entityName));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : objects) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
