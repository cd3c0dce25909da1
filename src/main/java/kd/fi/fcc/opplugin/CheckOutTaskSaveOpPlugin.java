/*
 * Save operation for checkout tasks. Before the save transaction it reshapes each record in three
 * steps. First, prerequisite links that point to services no longer in the service entry are
 * pruned. Second, the service entry of manual tasks is emptied. Third, the task level is computed
 * when it is zero. CheckoutTaskSaveValidator is attached as the save validator.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.HasCycleUtils;
import kd.fi.fcc.opplugin.validator.CheckoutTaskSaveValidator;

/**
 * 课表保存操作插件
 */
public class CheckOutTaskSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CheckoutTaskSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        //先删除不存在的服务项
        this.removeNotExistServices(e);

        //手工任务清空服务项
        this.clearServices(e);
        //填充任务层级
        this.fillLevel(e);
    }

    /**
     * 当删除(前置)服务项, 需要检查依赖关系。删除所有依赖被删除(前置)服务项的数据
     *
     * @param e
     */
    private void removeNotExistServices(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntry : dataEntities) {
            // The map is made anew for each record, so a prerequisite is kept only if its service
            // appears in this record's own entry.
            Map<Long, DynamicObject> serviceDetailsMap = new HashMap<>(2);
            DynamicObjectCollection serviceEntry = dataEntry.getDynamicObjectCollection("entryentity");
            if(null == serviceEntry) {
                continue;
            }
            // First pass: indexes each entry row by its service id, skipping rows with no service.
            for (DynamicObject serviceEn : serviceEntry) {
                DynamicObject service = (DynamicObject) serviceEn.get("service");
                if (null == service) {
                    continue;
                }
                Long serviceId = service.getLong("id");
                serviceDetailsMap.put(serviceId, serviceEn);
            }
            // Second pass: drops prerequisites whose service is not indexed. Example: services 1
            // and 2 are present and row 2 lists prerequisites 1 and 3; prerequisite 3 is removed.
            for (DynamicObject serviceEn : serviceEntry) {
                MulBasedataDynamicObjectCollection preServices = (MulBasedataDynamicObjectCollection) serviceEn.get("preservice");
                if (null == preServices || preServices.isEmpty()) {
                   continue;
                }
                List<DynamicObject> removePreTasks = new ArrayList<>(2);
                for (DynamicObject preService : preServices) {
                    // fbasedataid.id reads the id of the service that this multi-basedata row
                    // references.
                    Long preTaskId = preService.getLong("fbasedataid.id");
                    DynamicObject preTaskEntry = serviceDetailsMap.get(preTaskId);
                    if (null == preTaskEntry) {
                        removePreTasks.add(preService);
                    }
                }
                if(null != removePreTasks && removePreTasks.size()>0){
                    // Removal is done after the loop over preServices, which avoids changing the
                    // collection while iterating it.
                    preServices.removeAll(removePreTasks);
                    serviceEn.set("preservice",preServices);
                }
            }
        }
    }

    /**
     * 手工任务保存时,清空服务项分录
     *
     * @param e
     */
    private void clearServices(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 遍历课表
        for (DynamicObject dataEntity : dataEntities) {
            // Only records whose tasktype equals the manual-task type have their service entry
            // cleared.
            String taskType = dataEntity.getString("tasktype");
            if (StringUtils.equals(taskType, TaskTypeEnum.MANUAL_TASKS.getType())) {
                dataEntity.set("entryentity", null);
            }
        }
    }

    /**
     * 保存时,层级为0则重新计算并填充任务层级
     *
     * @param e
     */
    private void fillLevel(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Clears the thread-cached TaskParentIdMap before and after the loop, so the level
        // calculation here starts without a map cached earlier on this thread and leaves none
        // behind.
        ThreadCache.remove("TaskParentIdMap");
        for (DynamicObject dataEntity : dataEntities) {
            // The level is looked up by the virtualtask id, not by the record's own id.
            Long id = dataEntity.getLong("virtualtask.id");
            Integer level = dataEntity.getInt("level");
            // A nonzero level is kept as entered; only zero triggers HasCycleUtils.getTaskLevel.
            if (level == 0) {
                level = HasCycleUtils.getTaskLevel(id);
            }
            dataEntity.set("level", level);
        }
        ThreadCache.remove("TaskParentIdMap");
    }

}
