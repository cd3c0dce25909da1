/*
 * Checks and applies task handovers when they are audited. A validator rejects any handover whose
 * create time FccUtil.today does not accept. After the transaction, endOperationTransaction goes
 * through each detail row and changes the executor that equals the transferor to the recipient in
 * t_fcc_planexecutionuserid. If the row's first plan executor is the transferor, it also sets the
 * recipient as the flow entry's main-duty executor in t_fcc_checkflow_det_entry. Updates are
 * gathered into two parameter lists, and updateFlow sends them in batches.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.utils.FccUtil;

public class TaskTransferAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields that later steps read: the validator uses createtime, and
        // endOperationTransaction uses the parties and the nested detail fields.
        List<String> keys = e.getFieldKeys();
        keys.add("createtime");
        keys.add("transferor");
        keys.add("recipient");
        keys.add("transferentity");
        keys.add("transferentity.flowid");
        keys.add("transferentity.flowentryid");
        keys.add("transferentity.planexecutiontor");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntitys = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntitys) {
                    DynamicObject taskTransfer = dataEntity.getDataEntity();
                    Date createTime = taskTransfer.getDate("createtime");
                    boolean today = FccUtil.today(createTime);
                    // 仅允许转交当天的结账任务
                    if (!today) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("仅允许转交当天的结账任务。", "FCC-W-856370", "fi-fcc-opplugin", new Object[0]));
                    }

                }
            }
        });
    }


    /**
     * 将转交明细中的执行人（及主责人）替换为承接人
     *
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] transfers = e.getDataEntities();
        List<Object[]> paramList = new ArrayList<>(transfers.length);
        List<Object[]> mainDutyParamList = new ArrayList<>(transfers.length);
        for (DynamicObject transfer : transfers) {
            // The recipient ID becomes the new value in every update built from this handover.
            long recipient = transfer.getLong(FCCField.id_("recipient"));
            DynamicObjectCollection entrys = transfer.getDynamicObjectCollection("transferentity");
            for (DynamicObject row : entrys) {
                DynamicObjectCollection planExecutionTors = row.getDynamicObjectCollection("planexecutiontor");
                //如果原执行人是主责人的话，把对应流程的主责人替换
                if (planExecutionTors.size()>0) {
                    long transferorId = transfer.getLong(FCCField.id_("transferor"));
                    DynamicObject mainDuty = planExecutionTors.get(0);
                    if (mainDuty != null) {
                        // Compares the IDs as longs. For example, a first executor of 1001 and a
                        // transferor of 1001 queue a main-duty update for that row's flowid and
                        // flowentryid.
                        long mainDutyTor = Long.parseLong(mainDuty.getDynamicObject("fbasedataid").getPkValue().toString());
                        if (mainDutyTor == transferorId) {
                            // The parameter order matches mainDutySql: new main-duty executor, then
                            // fid, then fentryid.
                            mainDutyParamList.add(new Object[]{recipient, row.getLong("flowid"), row.getLong("flowentryid")});
                        }
                    }
                }
                // The parameter order matches executorSql: only the executor on this flowentryid
                // whose value is the transferor is replaced, so other executors on the same entry
                // stay as they are.
                paramList.add(new Object[]{recipient, row.getLong("flowentryid"), transfer.getLong(FCCField.id_("transferor"))});
            }
            // This check runs once per handover, not once per row, so a list can pass 999 by one
            // handover's rows before updateFlow sends it and clears it.
            if (paramList.size() >= 999) {
                updateFlow(paramList, false);
            }

            if (mainDutyParamList.size() >= 999) {
                updateFlow(mainDutyParamList, true);
            }
        }

        // Sends whatever is left after the last handover; an empty list is not sent.
        if (paramList.size() > 0) {
            updateFlow(paramList, false);
        }

        if (mainDutyParamList.size() > 0) {
            updateFlow(mainDutyParamList, true);
        }
    }


    private String executorSql = "update t_fcc_planexecutionuserid set fbasedataid = ? where fentryid = ? and fbasedataid = ?";

    private String mainDutySql = "update t_fcc_checkflow_det_entry set fmaindutytor = ? where fid = ? and fentryid = ?";

    /**
     * false runs the executor update (executorSql) and true runs the main-duty update
     * (mainDutySql), both on the fi route. The list is cleared afterwards so the caller can keep
     * adding to it.
     */
    private void updateFlow(List<Object[]> paramList, Boolean mainDuty) {
        if (!mainDuty) {
            DB.executeBatch(DBRoute.of("fi"), executorSql, paramList);
            paramList.clear();
        } else {
            DB.executeBatch(DBRoute.of("fi"), mainDutySql, paramList);
            paramList.clear();
        }
    }

}
