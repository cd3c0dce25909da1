/*
 * Validates a task handover before it is saved. Each handover must have at least one detail row
 * and a create time that FccUtil.today accepts. If a recipient is set, the recipient must also
 * have view permission for each row's accounting organization. The first two failures end the
 * checks for that handover through continue. The permission loop stops at the first organization
 * the recipient lacks, so a handover gets at most one permission message. onPreparePropertys adds
 * the fields the validator reads.
 */
package kd.fi.fcc.opplugin;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.utils.FccUtil;

public class TaskTransferSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> keys = e.getFieldKeys();
        keys.add("createtime");
        keys.add("recipient");
        keys.add("transferentity");
        keys.add("transferentity.eorg");
        keys.add("transferentity.recipient");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntitys = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntitys) {
                    DynamicObject taskTransfer = dataEntity.getDataEntity();
                    DynamicObjectCollection entry = taskTransfer.getDynamicObjectCollection("transferentity");
                    // A null or empty detail is reported and the remaining checks are skipped,
                    // because the permission loop needs rows.
                    if (entry == null || entry.size() ==0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请先维护任务转交明细。", "TaskTransferSaveOp_0", "fi-fcc-opplugin", new Object[0]));
                        continue;
                    }
                    Date createTime = taskTransfer.getDate("createtime");
                    boolean today = FccUtil.today(createTime);
                    // 仅允许转交当天的结账任务
                    if (!today) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("仅允许转交当天的结账任务。", "FCC-W-856370", "fi-fcc-opplugin", new Object[0]));
                        continue;
                    }
                    // When there is no recipient, the permission check is skipped entirely and
                    // only the earlier checks apply.
                    DynamicObject recipient = taskTransfer.getDynamicObject("recipient");
                    if (recipient != null) {
                        // The permission result is fetched once per handover and reused for every
                        // row.
                        HasPermOrgResult permOrg = PermissionServiceHelper.getAllPermOrgs(recipient.getLong("id"), "10", "44W6RTUA4SKG", "fcc_task_transfer", OrgPermissionEnum.VIEW.getValue());
                        for (DynamicObject row : entry) {
                            DynamicObject org = row.getDynamicObject("eorg");
                            // Rows without an organization are skipped, and no row is checked when
                            // the result grants all organizations.
                            if (org != null && !permOrg.hasAllOrgPerm()) {
                                List<Long> orgs = permOrg.getHasPermOrgs();
                                // For example, permitted organizations [1, 2] and a row
                                // organization of 3 add one error naming the recipient and the
                                // organization, then stop the loop.
                                if (!orgs.contains(org.getLong("id"))) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("任务承接人“%1$s”没有核算组织“%2$s”的权限，请检查。", "FCC-E-418605", "fi-fcc-opplugin", new Object[0]), recipient.getString("name"), org.getString("name")));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });
    }


}
