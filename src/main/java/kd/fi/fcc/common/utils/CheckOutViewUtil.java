/*
 * Helpers around a checkout plan's checkout view (an org view scheme). getView reads the plan's
 * view, getEnableLeafOrgByView lists the enabled leaf orgs of a view, and copyOrgStrcutureToFcc
 * copies the view's org structure into the plan's own fcc_org_structure records, replacing the
 * plan's earlier copy, and fails with a message when the view has no orgs.
 */
package kd.fi.fcc.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 结账视图工具类
 */
public class CheckOutViewUtil {

    /**
     * 获取结账计划的结账视图id，没有时返回0
     */
    public static long getView(long planId) {
        QFilter qFilter = new QFilter("id", "=", planId);
        DynamicObjectCollection plans = QueryServiceHelper.query("fcc_checkout_plan", "view", new QFilter[]{qFilter});
        if (plans.isEmpty()) {
            return 0L;
        }
        return plans.get(0).getLong("view");
    }

    /**
     * 获取结账视图下已启用的末级核算组织（不校验权限）
     */
    public static Map<Object, DynamicObject> getEnableLeafOrgByView(long view) {
        // Selects only leaf nodes of the view whose org is enabled. The result is keyed by
        // structure primary key and read from the cache.
        QFilter qFilter = new QFilter("view", "=", view);
        qFilter.and("isleaf", "=", "1");
        qFilter.and("org.enable", "=", "1");
        String selectProperties = "id,org.id,org.name,org.number,parent.id,isleaf,longnumber";
        return BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectProperties, new QFilter[]{qFilter});
    }

    /**
     * 将结账视图的组织结构复制到结账计划的组织结构中（先删除该计划原有的复制）
     */
    public static OperationResult copyOrgStrcutureToFcc(DynamicObject plan) {
        OperationResult result = new OperationResult();
        long view = getView(plan.getLong("id"));
        QFilter viewFilter = new QFilter("view", "=", view);
        DynamicObjectCollection structures = QueryServiceHelper.query("bos_org_structure", "view,org,parent,isleaf,longnumber",
                new QFilter[]{viewFilter});
        // A view without orgs fails the copy and leaves the plan's earlier copy untouched.
        if (structures.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("结账视图下没有组织，请检查。", "CheckOutViewUtil_0", "fi-fcc-opplugin", new Object[0]));
            return result;
        }
        QFilter planFilter = new QFilter("plan", "=", plan.getPkValue());
        DeleteServiceHelper.delete("fcc_org_structure", new QFilter[]{planFilter});
        DynamicObject[] copies = new DynamicObject[structures.size()];
        for (int i = 0; i < structures.size(); i++) {
            DynamicObject structure = structures.get(i);
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("fcc_org_structure");
            copy.set("plan", plan.getPkValue());
            copy.set("view", structure.getLong("view"));
            copy.set("org", structure.getLong("org"));
            copy.set("parent", structure.getLong("parent"));
            copy.set("isleaf", structure.getBoolean("isleaf"));
            copy.set("longnumber", structure.getString("longnumber"));
            copies[i] = copy;
        }
        SaveServiceHelper.save(copies);
        result.setSuccess(true);
        return result;
    }
}
