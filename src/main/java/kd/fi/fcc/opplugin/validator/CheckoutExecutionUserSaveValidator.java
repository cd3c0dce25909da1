/*
 * Validates the saved assignment of executors to accounting organizations. Each entity must have
 * at least one organization row. Every row must name an organization, list at least one executor
 * and mark at least one executor as main duty. Each failure adds its own message and skips that
 * row's later checks, while the other rows are still checked, so one entity can collect several
 * messages.
 */
package kd.fi.fcc.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 核算组织执行人保存校验
 */
public class CheckoutExecutionUserSaveValidator extends AbstractValidator {

    /**
     * Keys of the organization entry, its organization field, the nested executor entry and the
     * main-duty flag that validate reads.
     */
    private final static String Account_org_entity = "account_org_entity";

    private final static String Account_Org = "accountorg";

    private final static String Execution_user_entity = "execu_user_entity";

    private final static String Main_Duty = "mainduty";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObjectCollection orgEntity = dataEntity.getDataEntity().getDynamicObjectCollection(Account_org_entity);
            // An empty organization entry gives one error and skips the whole entity.
            if (orgEntity.size() == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请先选择“核算组织”。", "CheckoutExecutionUserSaveValidator_0", "fi-fcc-opplugin", new Object[]{}));
                continue;
            }
            for (DynamicObject orgRowObject : orgEntity) {
                DynamicObject org = orgRowObject.getDynamicObject(Account_Org);
                // A row without an organization reuses the empty-entry message, since there is no
                // name to show.
                if (org == null) {
                    String errorTip = String.format(ResManager.loadKDString("请先选择“核算组织”。", "CheckoutExecutionUserSaveValidator_0", "fi-fcc-opplugin", new Object[]{}));
                    this.addErrorMessage(dataEntity, errorTip);
                    continue;
                }
                DynamicObjectCollection userEntity = orgRowObject.getDynamicObjectCollection(Execution_user_entity);
                if (userEntity.size() == 0) {
                    String errorTip = String.format(ResManager.loadKDString("核算组织“%1$s”未添加执行人员。", "CheckoutExecutionUserSaveValidator_1", "fi-fcc-opplugin", new Object[]{}), org.getString("name"));
                    this.addErrorMessage(dataEntity, errorTip);
                    continue;
                }
                // anyMatch lets any number of main-duty executors pass; the check fails only when
                // none is marked.
                boolean hasMainDuty = userEntity.stream().anyMatch(o -> o.getBoolean(Main_Duty));
                if (!hasMainDuty) {
                    String errorTip = String.format(ResManager.loadKDString("核算组织“%1$s”执行人员必须有主责人，请选择。", "CheckoutExecutionUserSaveValidator_2", "fi-fcc-opplugin", new Object[]{}), org.getString("name"));
                    this.addErrorMessage(dataEntity, errorTip);
                }
            }
        }
    }
}
