/*
 * Blocks deletion of records marked as system preset. Each entity whose issyspreset value is true
 * gets one error message, while a false or missing value lets the record pass this check.
 */
package kd.fi.fcc.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Description: 任务状态服务注册删除校验器
 */
public class TaskStateSvcRegDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Boolean isSysPreset = (Boolean) dataEntity.getValue("issyspreset");
            if (isSysPreset != null && isSysPreset) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("系统预置数据不可删除。", "TaskStateSvcRegDeleteValidator_0", "fi-fcc-opplugin", new Object[0]));
            }
        }
    }
}
