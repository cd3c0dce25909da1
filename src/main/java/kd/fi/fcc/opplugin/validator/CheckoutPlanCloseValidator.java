/*
 * Decides whether checkout plans may be closed, adding an error for each problem found. A plan
 * must first be released. A month-end plan then fails once for each flow detail row of the plan's
 * month whose task status is not done; when the plan's checkout view has enabled leaf orgs, only
 * those orgs are checked. Other plans fail only while the current date is before the plan's end
 * date.
 */
package kd.fi.fcc.opplugin.validator;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

/**
 * Description: 关闭结账计划校验器
 */
public class CheckoutPlanCloseValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject plan = dataEntity.getDataEntity();
            // 只有结账计划为已发布，才能关闭
            if (!plan.getString("planstatus").equals(CheckoutPlanStatusEnum.RELEASE.getType())) {
                String format = ResManager.loadKDString("结账计划状态是“已发布”才能关闭。",
                        "CheckoutPlanCloseValidator_3", "fi-fcc-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, format);
                continue;
            }
            QFilter qFilter = new QFilter("plan", "=", plan.getPkValue());
            // Rows match when the status of their task entry differs from done.
            qFilter.and("taskentry.taskstatus", "!=", TaskStatusEnum.DONE.getType());
            // 月结or日结
            String method = plan.getString("method");
            // 结账视图获取需要供结账的组织id
            long viewId = CheckOutViewUtil.getView(plan.getLong("id"));
            // 能供结账的组织
            Map<Object, DynamicObject> orgByView = CheckOutViewUtil.getEnableLeafOrgByView(viewId);
            // When the view has no enabled orgs, the org filter is left off and every org of the
            // plan is checked.
            if (orgByView != null && orgByView.size() > 0) {
                List<Long> viewOrgIds = orgByView.values().stream().map(dynamicObject -> dynamicObject.getLong("org.id")).collect(Collectors.toList());
                qFilter.and("org", "in", viewOrgIds);
            }
            // 月结按计划月份过滤结账任务归集表
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                qFilter.and("flowdate", "=", plan.getDate("month"));
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_flow_detail", "org.name,flowstatus", new QFilter[]{qFilter}, null)) {
                    // One message is added per returned row, so an org with several unfinished
                    // rows is named several times.
                    for (Row row : ds) {
                        // 校验结账任务归集表中是否存在未完成的任务
                        String format = String.format(ResManager.loadKDString("核算组织“%1$s”有未完成的任务，请到结账工作台完成结账任务。",
                                "CheckoutPlanCloseValidator_1", "fi-fcc-opplugin", new Object[0]), row.getString("org.name"));
                        this.addErrorMessage(dataEntity, format);
                    }
                }
            } else {
                Date enddate = plan.getDate("enddate");
                // 日结计划未到结束日期前不允许关闭
                if (DateUtils.getCurrentDate().before(enddate)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("没有到达日结计划的“结束日期”，不允许关闭结账计划。",
                            "CheckoutPlanCloseValidator_2", "fi-fcc-opplugin", new Object[0]));
                }

            }
        }
    }
}
