/*
 * Checks checkout plans before release. A plan that is already released or closed is refused with
 * an error naming it; a new or partly released plan may be released.
 */
package kd.fi.fcc.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;

/**
 * Description: 结账计划发布校验器
 */
public class CheckoutPlanReleaseValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject plan = dataEntity.getDataEntity();
            String planStatus = plan.getString("planstatus");
            // 已发布或已关闭的结账计划不能重复发布
            if (CheckoutPlanStatusEnum.RELEASE.getType().equals(planStatus)
                    || CheckoutPlanStatusEnum.CLOSE.getType().equals(planStatus)) {
                String format = String.format(ResManager.loadKDString("结账计划“%1$s”已发布或已关闭，不能重复发布。",
                        "CheckoutPlanReleaseValidator_0", "fi-fcc-opplugin", new Object[0]), plan.getString("name"));
                this.addErrorMessage(dataEntity, format);
            }
        }
    }
}
