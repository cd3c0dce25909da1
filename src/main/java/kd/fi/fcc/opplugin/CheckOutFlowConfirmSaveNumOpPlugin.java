/*
 * Rebuilds the per-flow task statistics when the confirmation status changes.
 * beginOperationTransaction reloads the selected flow details in full and zeroes the header
 * totals. It then counts tasks per business system, skipping rows without a task and task
 * sets, drops the flow's earlier modelentry rows and adds one row per system carrying that
 * count and zeroed status counters. updateStatusCount tallies task statuses into the header and
 * those rows, and only then are the records saved. Order matters: updateStatusCount fills only
 * modelentry rows that already exist, so the rows must be inserted first.
 */
package kd.fi.fcc.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.common.enums.TaskTypeEnum;

/**
 * 切换流程确认状态保存数量op
 */
public class CheckOutFlowConfirmSaveNumOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
        // pid is requested as well as all fields, so the entry rows come with their parent link.
        fieldKeys.add("pid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        // Without selected records there is nothing to load or save, so it returns early.
        if (entities == null || entities.length == 0) {
            return;
        }
        Object[] pks = Stream.of(entities).map(DataEntityBase::getPkValue).toArray();
        // The records are reloaded by primary key using the first record's type, which assumes
        // every selected record has that same type.
        DynamicObject[] checkOutFlowDetails = BusinessDataServiceHelper.load(pks, entities[0].getDataEntityType());
        for (DynamicObject checkOutFlowDetail : checkOutFlowDetails) {
            checkOutFlowDetail.set("successnum", 0);
            checkOutFlowDetail.set("failednum", 0);
            checkOutFlowDetail.set("warnnum", 0);
            Map<Long, Integer> bizsystemTotasknum = new HashMap<>(5);
            DynamicObjectCollection taskentry = checkOutFlowDetail.getDynamicObjectCollection("taskentry");
            for (DynamicObject task : taskentry) {
                // Reads the task type through the tasknumber reference; rows without a task and
                // task sets are left out of the per-system count.
                String taskType = task.getString("tasknumber.tasktype");
                if (task.getDynamicObject("tasknumber") == null || TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
                    continue;
                }
                Long bizsystemId = task.getDynamicObject("tasknumber").getLong("bizsystem_id");
                // Counts tasks per bizsystem id. For example, three tasks of system 100 and one of
                // system 200 give {100=3, 200=1}.
                if (bizsystemTotasknum.containsKey(bizsystemId)) {
                    bizsystemTotasknum.put(bizsystemId, bizsystemTotasknum.get(bizsystemId) + 1);
                } else {
                    bizsystemTotasknum.put(bizsystemId, 1);
                }
            }
            checkOutFlowDetail.getDynamicObjectCollection("modelentry").clear();
            int i = 0;
            for (Map.Entry<Long, Integer> entry : bizsystemTotasknum.entrySet()) {
                DynamicObjectCollection modelentry = checkOutFlowDetail.getDynamicObjectCollection("modelentry");
                DynamicObject etr = new DynamicObject(modelentry.getDynamicObjectType());
                etr.set("bizsystemtype", entry.getKey());
                etr.set("biztasknum", entry.getValue());
                etr.set("bizsuccessnum", 0);
                etr.set("bizfailednum", 0);
                etr.set("bizwarnnum", 0);
                // The rows of the earlier count were dropped above, so modelentry holds only these
                // rows, in the HashMap's iteration order.
                modelentry.add(i, etr);
                i++;
            }
        }
        updateStatusCount(checkOutFlowDetails);
        SaveServiceHelper.save(checkOutFlowDetails);
    }

    /**
     * Tallies task statuses per record. Status c counts as success, d as failed and e as warning,
     * both for the header totals and per business system. It skips rows that have no task or whose
     * task type is the task-set type, the same filter used when the modelentry rows were built.
     */
    private void updateStatusCount(DynamicObject[] dataEntities) {
        for (DynamicObject entity : dataEntities) {
            Map<Long, Map<String, Integer>> countMap = new HashMap<>(5);
            DynamicObjectCollection entry = entity.getDynamicObjectCollection("taskentry");
            int successCnt = 0, failCnt = 0, warnCnt = 0;
            for (DynamicObject entryRow : entry) {
                DynamicObject task = entryRow.getDynamicObject("tasknumber");
                if (task == null || TaskTypeEnum.TASK_SET.getType().equals(task.getString("tasktype"))) {
                    continue;
                }
                Long systemId = task.getLong("bizsystem_id");
                String taskStatus = entryRow.getString("taskstatus");
                // 初始化业务系统的统计Map
                countMap.computeIfAbsent(systemId, k -> {
                    Map<String, Integer> m = new HashMap<>(3);
                    m.put("success", 0);
                    m.put("failed", 0);
                    m.put("warn", 0);
                    return m;
                });
                Map<String, Integer> statusMap = countMap.get(systemId);
                // Example: system 100 with statuses c, c, d and system 200 with e gives header
                // totals 2/1/1; row 100 gets 2/1/0 and row 200 gets 0/0/1.
                if ("c".equals(taskStatus)) {
                    successCnt++;
                    statusMap.put("success", statusMap.get("success") + 1);
                } else if ("d".equals(taskStatus)) {
                    failCnt++;
                    statusMap.put("failed", statusMap.get("failed") + 1);
                } else if ("e".equals(taskStatus)) {
                    warnCnt++;
                    statusMap.put("warn", statusMap.get("warn") + 1);
                }
            }
            // These assignments overwrite the totals each time instead of adding to them, so the
            // earlier zeroing is replaced here.
            entity.set("successnum", successCnt);
            entity.set("failednum", failCnt);
            entity.set("warnnum", warnCnt);

            // 更新业务系统数量到modelentry
            DynamicObjectCollection modelEntry = entity.getDynamicObjectCollection("modelentry");
            for (DynamicObject entryRow : modelEntry) {
                Long systemId = entryRow.getLong("bizsystemtype");
                Map<String, Integer> statusMap = countMap.get(systemId);
                // Every row was built from the counted tasks above, so each finds its system here.
                if (statusMap != null) {
                    entryRow.set("bizsuccessnum", statusMap.get("success"));
                    entryRow.set("bizfailednum", statusMap.get("failed"));
                    entryRow.set("bizwarnnum", statusMap.get("warn"));
                }
            }
        }
    }
}
