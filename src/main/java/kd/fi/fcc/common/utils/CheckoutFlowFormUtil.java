/*
 * Helpers on the checkout flows of a plan. existsFlow tells whether a flow of the plan has a given
 * status, setReleaseFlowStatus moves the plan's confirmed flows to released and counts them, and
 * getCopyKey builds the "tasknumber-ebizorg-type-bizbooktype" key of a copied task row.
 */
package kd.fi.fcc.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

/**
 * 结账流程工具类
 */
public class CheckoutFlowFormUtil {

    /**
     * 判断结账计划下是否存在指定状态的结账流程
     */
    public static boolean existsFlow(DynamicObject plan, String status) {
        QFilter qFilter = new QFilter("plan", "=", plan.getPkValue());
        qFilter.and("flowstatus", "=", status);
        return QueryServiceHelper.exists("fcc_checkout_flow_detail", new QFilter[]{qFilter});
    }

    /**
     * 将结账计划下已确认的结账流程置为已发布，返回发布的流程数
     */
    public static int setReleaseFlowStatus(DynamicObject plan) {
        QFilter qFilter = new QFilter("plan", "=", plan.getPkValue());
        qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.confirm.getType());
        DynamicObject[] flows = BusinessDataServiceHelper.load("fcc_checkout_flow_detail", "id,flowstatus", new QFilter[]{qFilter});
        for (DynamicObject flow : flows) {
            flow.set("flowstatus", CheckoutFlowStatusEnum.release.getType());
        }
        if (flows.length > 0) {
            SaveServiceHelper.save(flows);
        }
        return flows.length;
    }

    /**
     * 构建复制任务的组合键：任务-业务组织-类型-业务账簿类型
     */
    public static String getCopyKey(DynamicObject task) {
        long taskId = task.getLong("tasknumber");
        long ebizOrgId = task.getLong("ebizorg");
        String type = task.getString("type");
        if (StringUtils.isEmpty(type)) {
            type = " ";
        }
        long bizbooktypeid = task.getLong("bizbooktype");
        return taskId + "-" + ebizOrgId + "-" + type + "-" + bizbooktypeid;
    }
}
