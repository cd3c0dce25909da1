/*
 * Stand-in for the platform (not the real kd.bos API): deletes objects with their entries.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject obj : Query.objects(entityName, filters)) {
            ids.add(DynamicObject.idOf(obj.getPkValue()));
        }
        Store.delete(Metadata.entity(entityName), ids);
        return ids.size();
    }

    /** Deletes the objects of the type with these primary keys. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        List<Long> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(DynamicObject.idOf(pk));
        }
        int n = Store.load(type, ids).size();
        Store.delete(type, ids);
        return n;
    }
}
