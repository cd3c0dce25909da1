/*
 * Checks a checkout plan before save. A checkout view is required. A month-end plan needs its
 * month; a day-end plan needs a start date and an end date, with the start not after the end.
 * Each failed check adds its own error, so one plan can collect several messages.
 */
package kd.fi.fcc.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;

/**
 * Description: 结账计划保存校验器
 */
public class CheckoutPlanSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject plan = dataEntity.getDataEntity();
            // 结账视图必填
            if (plan.getDynamicObject("view") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择结账视图。",
                        "CheckoutPlanSaveValidator_0", "fi-fcc-opplugin", new Object[0]));
            }
            String method = plan.getString("method");
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                // 月结计划必须有结账月份
                if (plan.getDate("month") == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择结账月份。",
                            "CheckoutPlanSaveValidator_1", "fi-fcc-opplugin", new Object[0]));
                }
            } else if (CheckoutCycleEnum.DAY_END.getValue().equals(method)) {
                // 日结计划必须有开始日期和结束日期，且开始日期不晚于结束日期
                Date startDate = plan.getDate("startdate");
                Date endDate = plan.getDate("enddate");
                if (startDate == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择开始日期。",
                            "CheckoutPlanSaveValidator_2", "fi-fcc-opplugin", new Object[0]));
                }
                if (endDate == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择结束日期。",
                            "CheckoutPlanSaveValidator_3", "fi-fcc-opplugin", new Object[0]));
                }
                if (startDate != null && endDate != null && startDate.after(endDate)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("开始日期不能晚于结束日期。",
                            "CheckoutPlanSaveValidator_4", "fi-fcc-opplugin", new Object[0]));
                }
            }
        }
    }
}
