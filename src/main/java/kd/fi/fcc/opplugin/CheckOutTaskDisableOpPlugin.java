/*
 * After an enable or disable operation on checkout tasks, the same enable flag is pushed down to
 * every descendant of each selected task that is a task set. The selected ids are re-queried so
 * that only task-set records remain. Descendants are found through HasCycleUtils against one map
 * of all tasks. A single SQL update with an IN list then changes their fenable column.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.HasCycleUtils;

/**
 * 核算任务启用禁用课表
 */
public class CheckOutTaskDisableOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Operations other than disable and enable are ignored by this plugin.
        if (StringUtils.equals(operationKey, "disable") || StringUtils.equals(operationKey, "enable")) {
            enableOrDisableTask(e);
        }
    }

    /**
     * 禁用/启用任务集时需要同步子任务
     *
     * @param e
     */
    private void enableOrDisableTask(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // disable maps to 0; the only other key that reaches here is enable, which maps to 1.
        int enable = "disable".equals(operationKey) ? 0 : 1;
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> pkSet = new HashSet<>(8);
        // An empty selection returns before any query is made.
        if (null == dataEntities || dataEntities.length <= 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            Long pkValue = (Long) dataEntity.get("id");
            pkSet.add(pkValue);
        }
        QFilter idFilter = new QFilter("id", "in", pkSet);
        QFilter taskSetFilter = new QFilter("tasktype", "=", TaskTypeEnum.TASK_SET.getType());
        // The full task map is loaded once and reused for every task set in the loop.
        Map<Long, List<DynamicObject>> taskMap = HasCycleUtils.getAllTasksMap();
        List<Object> ids = new ArrayList<>(8);
        try (final DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_task",
                "id", new QFilter[]{idFilter, taskSetFilter}, null);) {
            // If none of the selected tasks is a task set, no update is issued.
            if (!ds.hasNext()) {
                return;
            }
            for (Row task : ds) {
                Long id = task.getLong("id");
                List<DynamicObject> childTasks = HasCycleUtils.getAllChildNodes(id, taskMap);
                // A null child list means the set has no descendants to update.
                if (null == childTasks) {
                    continue;
                }
                for (DynamicObject childTask : childTasks) {
                    // If nested sets are both selected, a child can be collected twice; the IN
                    // list still updates it only once.
                    ids.add(childTask.getLong("id"));
                }
            }
        }
        if (!ids.isEmpty()) {
            SqlBuilder sb = new SqlBuilder();
            // The enable flag is bound as a parameter. Only the descendants are updated here; the
            // selected records are not touched by this statement.
            sb.append("update t_fcc_checkout_task set fenable=? where ", enable);
            sb.appendIn("fid", ids);
            DB.execute(DBRoute.of("fi"), sb);
        }
    }
}
