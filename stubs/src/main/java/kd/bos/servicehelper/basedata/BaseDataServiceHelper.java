/*
 * Stand-in for the platform (not the real kd.bos API): base data of an org. The stand-in keeps no
 * per-org base data control, so every org may use every record that meets the filter.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entityName, selectFields, new QFilter[]{filter});
    }
}
