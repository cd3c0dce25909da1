/*
 * Switches checkout-flow detail records back to the unconfirmed status. onPreparePropertys loads
 * every field so the validator can read flowstatus and the org name. The validator rejects records
 * that are already unconfirmed. beginOperationTransaction then writes the new status, the current
 * user and one shared timestamp to each surviving record with a single batched SQL update.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

/**
 * 将核算流程切换为未确认状态
 */
public class CheckOutFlowCanConfirmOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Adds every field of the entity, so flowstatus and org are present when validate() runs.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    String flowstatus = dynamicObject.getString("flowstatus");
                    // Comparing from the constant side means a null flowstatus does not throw;
                    // such a record simply passes.
                    if (CheckoutFlowStatusEnum.unconfirm.getType().equals(flowstatus)) {
                        // The message puts the localized org name into the %1$s slot of the
                        // resource string.
                        String format = String.format(ResManager.loadKDString("核算组织“%1$s”已是未确认状态。", "CheckOutFlowCanConfirmOpPlugin_0", "fi-fcc-opplugin", new Object[0]), dynamicObject.getDynamicObject("org").getLocaleString("name"));
                        this.addErrorMessage(dataEntity, format);
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        DynamicObject[] entities = e.getDataEntities();
        List<Object[]> params = new ArrayList<>(entities.length);
        // One Date is created before the loop, so every row in the batch gets exactly the same
        // confirm time.
        Date date = new Date();
        for (DynamicObject checkOutFlowDetail : entities) {
            // The element order must match the placeholders below: status, user id, time, then the
            // fid key.
            Object[] param = new Object[4];
            param[0] = CheckoutFlowStatusEnum.unconfirm.getType();
            param[1] = currentUserId;
            param[2] = date;
            param[3] = checkOutFlowDetail.getPkValue();
            params.add(param);
        }
        // Updates the table directly by primary key through the fi route, one parameter row per
        // selected record, rather than saving the entities.
        DB.executeBatch(DBRoute.of("fi"), "update t_fcc_checkflow_detail set fflowstatus =? , fcanconfirmuserid=? , fcanconfirmtime=? where fid = ? ", params);
    }

}
