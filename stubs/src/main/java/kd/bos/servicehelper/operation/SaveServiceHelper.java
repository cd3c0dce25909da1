/*
 * Stand-in for the platform (not the real kd.bos API): writes objects whole to the stand-in's
 * database and returns them, ids set, as a DynamicObject[].
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.save(obj);
        }
        return dataEntities;
    }
}
