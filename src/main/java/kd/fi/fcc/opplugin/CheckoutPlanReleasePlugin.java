/*
 * Runs the release operation of checkout plans, turning each plan's checkout flows into the
 * current active set and notifying the people who run them. Inside the transaction,
 * beginOperationTransaction copies the org structure and stamps status, publisher and time on
 * every plan. endOperationTransaction then aligns each plan's flows with the enabled leaf orgs of
 * its checkout view. Month-end plans drop flows of removed orgs for the plan month. Day-end plans
 * either trim today's or later flows, or copy the latest flow (tasks, parent links and pre-tasks)
 * to today. Both then roll leaf task times up into parent tasks, and after the transaction a
 * background task sends a notice to every executor.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.common.utils.CheckoutFlowFormUtil;
import kd.fi.fcc.common.utils.FccUtil;
import kd.fi.fcc.opplugin.validator.CheckoutPlanReleaseValidator;

/**
 * @Description 结账计划 发布操作插件
 */
public class CheckoutPlanReleasePlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CheckoutPlanReleasePlugin.class);
    /**
     * Batch update for month-end plans, bound as [start, end, entry id] by doUpdate; it writes the
     * date-time columns of one task entry row.
     */
    private final static String update_month_sql = "update t_fcc_checkflow_det_entry set fstarttime = ?, fendtime= ? where fentryid = ?;";
    /**
     * Day-end counterpart of update_month_sql; the same parameter order, but it writes the
     * day-offset columns that hold integers.
     */
    private final static String update_day_sql = "update t_fcc_checkflow_det_entry set fstartdaytime = ?, fenddaytime= ? where fentryid = ?;";

    /**
     * Loads every field of the plan entity, because later steps read method, month, name,
     * startdate, enddate and other fields that the operation would not fetch otherwise.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    /**
     * Registers the release validator, so plans it rejects never reach the transaction callbacks
     * below.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CheckoutPlanReleaseValidator());
    }

    /**
     * Runs only for the "release" operation key and prepares each plan before the framework
     * continues the transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (!"release".equals(operationKey)) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // The plan's org structure must copy successfully before its status changes. On the
            // first failure the error is recorded, the whole operation is cancelled, and the
            // method returns before the save below, so no plan in the batch is saved here.
            OperationResult operationResult = CheckOutViewUtil.copyOrgStrcutureToFcc(dataEntity);
            if(!operationResult.isSuccess()){
                ValidationErrorInfo info = new ValidationErrorInfo("", dataEntity.getPkValue(), 0, 0, "errorcode_002", "", operationResult.getMessage(), ErrorLevel.Error);
                this.operationResult.addErrorInfo(info);
                e.setCancelOperation(true);
                return;
            }

            // A plan with at least one flow still in the unconfirmed state is only partly
            // released. Otherwise it is fully released.
            if (CheckoutFlowFormUtil.existsFlow(dataEntity, CheckoutFlowStatusEnum.unconfirm.getType())) {
                dataEntity.set("planstatus", CheckoutPlanStatusEnum.PARTRELEASE.getType());
            } else {
                dataEntity.set("planstatus", CheckoutPlanStatusEnum.RELEASE.getType());
            }
            dataEntity.set("publisher", getCurrentUser());
            dataEntity.set("releasetime", new Date());
        }
        // All plans are saved in one call after the loop, so status, publisher and release time
        // are written together, before the superclass hook runs.
        SaveServiceHelper.save(dataEntities);
        super.beginOperationTransaction(e);
    }

    /**
     * Realigns each plan's flows with its current checkout view. This method does not check the
     * operation key.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Decides how month-end results are reported in addReleaseMessage: one plan fills
        // operation variables, while several plans each get a per-plan line.
        boolean isMultiple = dataEntities.length > 1;
        for (DynamicObject plan : dataEntities) {
            StringBuilder changeViewMessage = new StringBuilder();
            long view = CheckOutViewUtil.getView(plan.getLong("id"));
            // Only enabled leaf orgs of the plan's view count. Any flow whose org is outside this
            // list is removed, or for a copy skipped and reported.
            Map<Object, DynamicObject> orgStructures = getEnableLeafOrgByView(view);
            List<Long> viewOrgIds = orgStructures.values().stream().map(dynamicObject -> dynamicObject.getLong("org.id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("plan", "=", plan.getPkValue());
            // Month-end plans always work on the flows dated at the plan's month. Any other method
            // goes to the branch below.
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))) {
                //取消多余核算组织下的流程
                Date month = plan.getDate("month");
                QFilter monthFilter = new QFilter("flowdate", "=", month);
                // Flows for the plan month whose org is no longer in the view are deleted by
                // primary key. An empty result skips the delete call.
                List<Long> decreaseOrgIds = getDecreaseOrgIds(monthFilter.and(qFilter), viewOrgIds);
                if (decreaseOrgIds.size() > 0) {
                    QFilter deleteFilter = new QFilter("id", "in", decreaseOrgIds);
                    DeleteServiceHelper.delete("fcc_checkout_flow_detail", new QFilter[]{deleteFilter});
                }
                // Recomputing parent task times happens after the deletion, so removed flows do
                // not add their task times to the rollup.
                setStartAndEndTime(plan, plan.getDate("month"), "starttime", "endtime");
                // The returned count is the number of flows given release status. It feeds the
                // success text shown for this plan.
                int flowSize = CheckoutFlowFormUtil.setReleaseFlowStatus(plan);
                addReleaseMessage(isMultiple, flowSize, plan);

            } else {
                // Only the day-end method is handled here. Any other method skips straight to the
                // change-view check.
                if (CheckoutCycleEnum.DAY_END.getValue().equals(plan.getString("method"))) {
                    QFilter futureFilter = new QFilter("flowdate", ">=", DateUtils.getCurrentDate());
                    // Evaluated before qFilter is narrowed below, so it asks whether any flow of
                    // this plan is dated today or later, whatever its exact date.
                    boolean exists = QueryServiceHelper.exists("fcc_checkout_flow_detail", new QFilter[]{qFilter, futureFilter});
                    Date latestFlowDate = FccUtil.getLatestFlowDate(plan.getLong("id"));
                    // When the plan has a latest flow date, the trim or the copy below only looks
                    // at flows of that single day. With no such date the filter stays at plan
                    // level.
                    if (latestFlowDate != null){
                        qFilter.and("flowdate", "=", latestFlowDate);
                    }
                    // If a current or future flow already exists, the day's flows are only trimmed
                    // to the view. Otherwise the latest day's flows are copied to a new day.
                    if (exists) {
                        //取消多余核算组织下的流程
                        List<Long> decreaseOrgIds = getDecreaseOrgIds(qFilter, viewOrgIds);
                        if (decreaseOrgIds.size() > 0) {
                            QFilter deleteFilter = new QFilter("id", "in", decreaseOrgIds);
                            DeleteServiceHelper.delete("fcc_checkout_flow_detail", new QFilter[]{deleteFilter});
                        }
                    } else {
                        //复制流程
                        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_flow_detail",
                                "id,plan,org,flowstatus,canconfirmtime,canconfirmuser,confirmuser,confirmtime,creator,createtime,tasknum,flowdate,billstatus" +
                                        ",taskentry.id,taskentry.tasknumber,taskentry.pid,taskentry.eorg,taskentry.ebizorg,taskentry.type,taskentry.executor,taskentry.seq,taskentry.starttime,taskentry.endtime,taskentry.startdaytime,taskentry.enddaytime,taskentry.pretasks,taskentry.bizbooktype,taskentry.taskstatus",
                                new QFilter[]{qFilter}, "id,taskentry.seq");
                        // The query is ordered by flow id and then task seq, so every flow's rows
                        // arrive together. copyLatestFlow relies on this to know when one flow
                        // ends.
                        try {
                            if (!dataSet.isEmpty()) {
                                changeViewMessage = copyLatestFlow(dataSet, plan, viewOrgIds, orgStructures);
                            }
                        } finally {
                            if (dataSet != null){
                                dataSet.close();
                            }
                        }
                    }
                    // Rolls task times up into parent tasks on the latest flow date, using the
                    // day-offset fields, then marks the plan's flows as released.
                    setStartAndEndTime(plan, latestFlowDate, "startdaytime", "enddaytime");
                    CheckoutFlowFormUtil.setReleaseFlowStatus(plan);
                }
                String changeViewMess = ResManager.loadKDString("结账视图变动：", "CheckoutPlanReleasePlugin_3", "fi-fcc-opplugin");
                String copyMess = ResManager.loadKDString("复制提示2", "CheckoutPlanReleasePlugin_4", "fi-fcc-opplugin");
                // changeViewMessage starts empty and only copyLatestFlow fills it, with the label
                // as its prefix. A length greater than the label's alone means at least one org
                // line was appended. For example, a label of 7 characters plus "\n…deleted."
                // yields a longer builder, so an error is reported.
                if (changeViewMessage.length() > changeViewMess.length()) {
                    ValidationErrorInfo info = new ValidationErrorInfo("", plan.getPkValue(), 0, 0, "errorcode_002", copyMess, changeViewMessage.toString(), ErrorLevel.Error);
                    operationResult.addErrorInfo(info);
                }
            }


        }


    }

    /**
     * Reports how many flows a month-end plan released. It is called only from the month-end
     * branch.
     */
    private void addReleaseMessage(boolean isMultiple, int flowSize, DynamicObject plan) {
        String message = "";
        String planName = plan.getString("name");
        // A single plan passes the count and name as operation variables instead of an error
        // entry. Several plans each add an error-level info entry whose text states the plan name
        // and flow count.
        if (!isMultiple) {

            operateOption.setVariableValue("flowCount", String.valueOf(flowSize));
            operateOption.setVariableValue("planName", planName);
        } else {
            message = String.format(ResManager.loadKDString("%1$s：%2$d个核算组织发布成功。", "FCC-S-760432", "fi-fcc-formplugin"), planName, flowSize);
            ValidationErrorInfo info = new ValidationErrorInfo("", plan.getPkValue(), 0, 0, "errorcode_002", "", message, ErrorLevel.Error);
            operationResult.addErrorInfo(info);
        }
    }

    /**
     * Returns the ids of flows matching qFilter whose org is not in viewOrgIds. An empty list
     * means every flow's org is still in the view.
     */
    private List<Long> getDecreaseOrgIds(QFilter qFilter, List<Long> viewOrgIds) {
        List<Long> decreaseOrgIds = new ArrayList<>(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_flow_detail",
                "id,plan,org", new QFilter[]{qFilter}, "taskentry.seq");
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The membership test is a linear scan of the view list for each row.
                if (!viewOrgIds.contains(row.getLong("org"))) {
                    decreaseOrgIds.add(row.getLong("id"));
                }
            }
        } finally {
            if (dataSet != null){
                dataSet.close();
            }
        }
        return decreaseOrgIds;
    }

    /**
     * 设置计划下流程下的任务的开始结束时间
     */
    private void setStartAndEndTime(DynamicObject plan, Date flowdate, String startField, String endField) {

        // Restricts to one plan and one flow date. A null flowdate is passed straight into the
        // filter as given.
        QFilter qFilter = new QFilter("plan", "=", plan.getPkValue());
        qFilter.and("flowdate", "=", flowdate);
        //先找到所有需要修改开始结束时间的任务集
        List<Map<String, Object>> allTasks = new ArrayList<>(16);
        //key是上层任务id，value是对应的下级任务集合
        Map<Long, List<Map<String, Object>>> taskMap = new HashMap<>(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_flow_detail",
                "id,plan,org,flowstatus,flowdate" +
                        ",taskentry.id,taskentry.tasknumber,taskentry.pid,taskentry.starttime,taskentry.endtime,taskentry.startdaytime,taskentry.enddaytime,taskentry.seq",
                new QFilter[]{qFilter}, "id,taskentry.seq");
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // A task number of 0 marks a flow row that has no task entry, so it contributes
                // nothing to the rollup.
                if (row.getLong("taskentry.tasknumber") == 0L) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>(10);
                // Tasks are grouped by parent id in taskMap. Top-level tasks share whatever pid
                // they carry, and a task is treated as a parent exactly when its own id is a key
                // here.
                Long pid = (Long) row.get("taskentry.pid");
                map.put("flowId", row.get("id"));
                map.put("id", row.get("taskentry.id"));
                map.put("pid", pid);
                map.put("tasknumber", row.get("taskentry.tasknumber"));
                map.put("starttime", row.get("taskentry.starttime"));
                map.put("endtime", row.get("taskentry.endtime"));
                map.put("startdaytime", row.get("taskentry.startdaytime"));
                map.put("enddaytime", row.get("taskentry.enddaytime"));
                map.put("seq", row.get("taskentry.seq"));
                allTasks.add(map);
                if (taskMap.containsKey(pid)) {
                    List<Map<String, Object>> list = taskMap.get(pid);
                    list.add(map);
                } else {
                    List<Map<String, Object>> list = new ArrayList<>(16);
                    list.add(map);
                    taskMap.put(pid, list);
                }
            }
        } finally {
            if (dataSet != null){
                dataSet.close();
            }
        }
        // Flows with no tasks on that date leave nothing to update.
        if (allTasks.size() > 0) {
            // Maps each parent task id to all leaf tasks below it at any depth, not just its
            // direct children.
            Map<Long, List<Map<String, Object>>> map = getStartAndEndDate(allTasks, taskMap);
            String method = plan.getString("method");
            List<Map<String, Object>> updateList = new ArrayList<>(taskMap.size());
            //下面循环是根据上面taskMap中的key来更新，所有需要更新的，都在此map的key中。
            for (Map<String, Object> task : allTasks) {
                long id = (long) task.get("id");
                // Leaf tasks are skipped because their own times are never recomputed; only tasks
                // that have children are updated.
                if (!taskMap.containsKey(id)) {
                    continue;
                }
                List<Map<String, Object>> list = map.get(id);
                if (list == null) {
                    continue;
                } else {
                    // Month-end tasks compare Date start and end values, and day-end tasks compare
                    // integer day offsets. For example, leaves with starts 3, 1, 2 and ends 5, 4,
                    // 7 give the parent start 1 and end 7. The result is stored under
                    // startField/endField, which for each method are the same keys that doUpdate
                    // reads back.
                    if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                        Optional<Map<String, Object>> min = list.stream().min(Comparator.comparingLong(item -> ((Date) item.get("starttime")).getTime()));
                        min.ifPresent(found -> task.put(startField, found.get("starttime")));
                        Optional<Map<String, Object>> max = list.stream().max(Comparator.comparingLong(item -> ((Date) item.get("endtime")).getTime()));
                        max.ifPresent(found -> task.put(endField, found.get("endtime")));
                    } else {
                        Optional<Map<String, Object>> min = list.stream().min(Comparator.comparingInt(item -> (Integer) item.get("startdaytime")));
                        min.ifPresent(found -> task.put(startField, found.get("startdaytime")));
                        Optional<Map<String, Object>> max = list.stream().max(Comparator.comparingInt(item -> (Integer) item.get("enddaytime")));
                        max.ifPresent(found -> task.put(endField, found.get("enddaytime")));
                    }
                    // Flushes once 999 rows are queued, so no single batch exceeds that size.
                    // doUpdate clears the list, then the current task starts the next batch.
                    if (updateList.size() >= 999) {
                        //执行更新
                        doUpdate(updateList, method);
                    }
                    updateList.add(task);
                }

            }
            // Writes the final partial batch. If fewer than 999 rows were queued in total, this is
            // the only write.
            if (updateList.size() > 0) {
                doUpdate(updateList, method);
            }
        }
    }

    /**
     * Turns each queued task map into one [start, end, id] parameter row and runs the matching
     * update in one batch on the "fi" route. The list is cleared only after a successful write,
     * and any failure is logged and rethrown.
     */
    private void doUpdate(List<Map<String, Object>> updateList, String method) {
        List<Object[]> params = new ArrayList<>(updateList.size());
        try {
            for (Map<String, Object> map : updateList) {
                Object[] param = new Object[3];
                // The method is compared against both cycles. For any other value the row stays
                // all-null but is still added, and the day-end statement runs.
                if (method.equals(CheckoutCycleEnum.MONTH_END.getValue())) {
                    param[0] = map.get("starttime");
                    param[1] = map.get("endtime");
                    param[2] = map.get("id");
                } else if (method.equals(CheckoutCycleEnum.DAY_END.getValue())) {
                    param[0] = map.get("startdaytime");
                    param[1] = map.get("enddaytime");
                    param[2] = map.get("id");
                }
                params.add(param);
            }
            if (method.equals(CheckoutCycleEnum.MONTH_END.getValue())) {
                DB.executeBatch(DBRoute.of("fi"), update_month_sql, params);

            } else {
                DB.executeBatch(DBRoute.of("fi"), update_day_sql, params);
            }
            updateList.clear();
        } catch (Exception e) {
            logger.info("CheckoutPlanReleasePlugin：发布计划更新任务集开始、结束时间失败。");
            throw e;
        }

    }

    /**
     * 查询所有需要更新下层任务的开始结束时间的上层任务
     * 返回结果为每个上层任务对应的下层所有末级任务集合
     * taskMap 的 key为上层任务id，value为下层任务集合，其中也可能包含最高层待更新的任务。
     */
    private Map<Long, List<Map<String, Object>>> getStartAndEndDate(List<Map<String, Object>> allTasks, Map<Long, List<Map<String, Object>>> taskMap) {
        // For every task that has children, collects its leaf descendants into a new map keyed by
        // that task's id.
        Map<Long, List<Map<String, Object>>> map = new HashMap<>(taskMap.size());
        //首先循环所有任务，找到上层任务id
        for (Map<String, Object> task : allTasks) {
            long id = (long) task.get("id");
            // Intermediate parents are handled too: each gets its own entry here, independent of
            // the walk made for its ancestors.
            if (taskMap.containsKey(id)) {
                List<Map<String, Object>> list = taskMap.get(id);
                getMaxEndDateAndMinStartDate(id, list, taskMap, map);

            }
        }
        return map;
    }

    /**
     * 获取上层任务里的所有末级任务集合
     */
    private void getMaxEndDateAndMinStartDate(Long id, List<Map<String, Object>> list, Map<Long, List<Map<String, Object>>> taskMap, Map<Long, List<Map<String, Object>>> map) {
        // An empty or null child list adds nothing, so no entry is created for that id.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // The list always stays under the original id passed in, so leaves found at deeper levels
        // gather under the top task of this walk. For example, P → B → C puts C in P's list.
        List<Map<String, Object>> subList = map.computeIfAbsent(id, k -> new ArrayList<>(list.size()));
        for (Map<String, Object> task : list) {
            Long taskId = (Long) task.get("id");
            //如果以这个id为键的值对存在，说明他是上层任务，需要继续挖下层任务
            if (taskMap.containsKey(taskId)) {
                List<Map<String, Object>> subTaskList = taskMap.get(taskId);
                // Descends through the child that is itself a parent, keeping the same top id. The
                // recursion depth follows the depth of the task tree.
                getMaxEndDateAndMinStartDate(id, subTaskList, taskMap, map);
            } else {
                //如果以这个id为键的值对不存在，那么说明他没有子任务，那么他是末级任务
                subList.add(task);
            }
        }
    }

    /**
     * 发布后产生最新的一条结账流程
     */
    private StringBuilder copyLatestFlow(DataSet dataSet, DynamicObject plan, List<Long> viewOrgIds, Map<Object, DynamicObject> orgStructures) {
        // The builder starts with the change-view label. getEnableLeafOrgByView data and the org
        // checks below append one line for each removed or added org.
        StringBuilder changeViewMessage = new StringBuilder(ResManager.loadKDString("结账视图变动：", "CheckoutPlanReleasePlugin_3", "fi-fcc-opplugin"));
        Set<Long> flowOrgIds = new HashSet<>(10);
        Map<String, Long> idMapping = new HashMap<>(10);
        Map<String, Long> pidMapping = new HashMap<>(10);
        Map<String, List<String>> preTaskMapping = new HashMap<>(10);
        // Holds "nowFlowId" and "lastFlowId", the source flow currently being read and the one
        // before it. flowMap keeps each source flow's unsaved copy.
        Map<String, Long> nowAndLastFlowId = new HashMap<>(1);
        Map<Long, DynamicObject> flowMap = new HashMap<>(1);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long orgId = row.getLong("org");
            boolean firstRowOfOrg = flowOrgIds.add(orgId);
            // Rows of an org that has left the view are not copied. Instead a deleted-org line is
            // appended once, on the org's first row.
            if (!viewOrgIds.contains(orgId)) {
                if (firstRowOfOrg) {
                    addRedOrgTipMessage(orgId, changeViewMessage);
                }
                // The last rows skipped here still save the copy that was being built.
                if (!dataSet.hasNext() && nowAndLastFlowId.get("nowFlowId") != null) {
                    saveFlow(preTaskMapping, idMapping, pidMapping, flowMap.get(nowAndLastFlowId.get("nowFlowId")));
                }
                continue;
            }
            //复制流程
            Long id = row.getLong("id");
            // A new source id shifts the current id into the last slot. Because rows arrive
            // grouped by flow id, this changes only when the next flow starts.
            if (!(nowAndLastFlowId.containsValue(id))) {
                nowAndLastFlowId.put("lastFlowId", nowAndLastFlowId.get("nowFlowId"));
                nowAndLastFlowId.put("nowFlowId", id);
            }
            DynamicObject copyFlow;
            if (flowMap.containsKey(id)) {
                copyFlow = flowMap.get(id);
            } else {
                Long lastFlowId = nowAndLastFlowId.get("lastFlowId");
                // The first row of a new flow triggers the save of the previous flow's finished
                // copy before a fresh copy begins.
                if (lastFlowId != null && !id.equals(lastFlowId)) {
                    saveFlow(preTaskMapping, idMapping, pidMapping, flowMap.get(lastFlowId));
                }
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("fcc_checkout_flow_detail");
                copyFlow = new DynamicObject(dataEntityType);
                setCopyFlowValue(copyFlow, row, plan, orgId);
                flowMap.put(id, copyFlow);
            }
            //复制任务
            DynamicObjectCollection copyTaskEntry = copyFlow.getDynamicObjectCollection("taskentry");
            // Rows without a task (task number 0) copy only the flow header. A task row adds one
            // new entry to the copy.
            if (row.getLong("taskentry.tasknumber") != 0L) {
                DynamicObject copyTask = copyTaskEntry.addNew();
                setCopyTaskValue(copyTask, row);
                String key = getCopyKey(copyTask);
                Long pid = row.getLong("taskentry.pid");
                Long taskId = row.getLong("taskentry.id");
                // Records the old parent id under the task key only for child tasks. After the
                // save, setTaskParentRelation rebuilds the links from these keys together with
                // idMapping.
                if (!(pid == 0)) {
                    pidMapping.put(key, pid);
                }
                idMapping.put(key, taskId);
                // Reads the old task's pre-tasks now, keyed the same way, so copyPreTasks can
                // recreate them once the new entry ids exist.
                getPreTasksMapping(id, taskId, copyTask, preTaskMapping);
            }
            //最后一行时保存当前流程
            if (!dataSet.hasNext()) {
                // Saves the copy being built when the final row of the data set is reached.
                saveFlow(preTaskMapping, idMapping, pidMapping, copyFlow);
            }
        }
        // Maps org id to name for the view's orgs. Collectors.toMap throws IllegalStateException
        // if two structure rows share an org id.
        Map<Long, String> orgIdToName = orgStructures.values().stream()
                .collect(Collectors.toMap(structure -> structure.getLong("org.id"), structure -> structure.getString("org.name")));
        // Appends a line for each view org that had no flow in the copied day.
        getNewOrg(flowOrgIds, viewOrgIds, orgIdToName, changeViewMessage);
        return changeViewMessage;
    }

    /**
     * Copies the task's business fields from the query row but leaves pid and pre-tasks out, since
     * those refer to old ids and are rebuilt after saving. The status is reset so the copied task
     * starts over.
     */
    private void setCopyTaskValue(DynamicObject copyTask, Row row) {
        copyTask.set("executor", row.get("taskentry.executor"));
        copyTask.set("tasknumber", row.get("taskentry.tasknumber"));
        copyTask.set("eorg", row.get("taskentry.eorg"));
        copyTask.set("ebizorg", row.get("taskentry.ebizorg"));
        copyTask.set("type", row.get("taskentry.type"));
        copyTask.set("bizbooktype", row.get("taskentry.bizbooktype"));
        copyTask.set("startdaytime", row.get("taskentry.startdaytime"));
        copyTask.set("enddaytime", row.get("taskentry.enddaytime"));
        copyTask.set("starttime", row.get("taskentry.starttime"));
        copyTask.set("endtime", row.get("taskentry.endtime"));
        copyTask.set("seq", row.get("taskentry.seq"));
        //复制时，任务状态复制为未开始
        copyTask.set("taskstatus", TaskStatusEnum.NOT_START.getType());
    }

    /**
     * Builds the header of the copied flow. It is dated today, created by the current user, starts
     * in the confirm flow status, and keeps the source's confirm user and time values.
     */
    private void setCopyFlowValue(DynamicObject copyFlow, Row row, DynamicObject plan, long orgId) {
        copyFlow.set("plan", plan.getPkValue());
        copyFlow.set("org", orgId);
        copyFlow.set("flowstatus", CheckoutFlowStatusEnum.confirm.getType());
        copyFlow.set("confirmuser", row.get("confirmuser"));
        copyFlow.set("confirmtime", row.get("confirmtime"));
        copyFlow.set("canconfirmuser", row.get("canconfirmuser"));
        copyFlow.set("canconfirmtime", row.get("canconfirmtime"));
        copyFlow.set("creator", RequestContext.get().getCurrUserId());
        copyFlow.set("createtime", new Date());
        copyFlow.set("billstatus", "A");
        copyFlow.set("tasknum", row.getInteger("tasknum"));
        copyFlow.set("flowdate", DateUtils.getCurrentDate());
    }

    /**
     * Saves one copied flow, then rebuilds its links. Parent links go first, because copyPreTasks
     * indexes only entries with a non-zero pid and so needs them already saved.
     */
    private void saveFlow(Map<String, List<String>> preTaskMapping, Map<String, Long> idMapping, Map<String, Long> pidMapping, DynamicObject copyFlow) {
        DynamicObject[] newFlows = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{copyFlow});
        // The copy was saved without parent ids. Reloading it yields the new entry ids that the
        // parent keys are mapped to, and then it is saved a second time.
        if (!pidMapping.isEmpty()) {
            DynamicObject newFlow = BusinessDataServiceHelper.loadSingle(newFlows[0].getPkValue(), "fcc_checkout_flow_detail");
            setTaskParentRelation(newFlow, idMapping, pidMapping);
            SaveServiceHelper.save(new DynamicObject[]{newFlow});
        }
        // Parent and pre-task mappings belong to one flow and are cleared here. idMapping is not
        // cleared.
        pidMapping.clear();
        if (!preTaskMapping.isEmpty()) {
            copyPreTasks(preTaskMapping, newFlows[0].getPkValue());
        }
        preTaskMapping.clear();
    }


    /**
     * 查询任务的前置任务，按任务键记录到映射中
     */
    void getPreTasksMapping(Long flowId, Long taskId, DynamicObject task, Map<String, List<String>> preTaskMapping) {
        // Reads the pre-task records kept for one task row of the source flow.
        QFilter preTaskFilter = new QFilter("flowid", "=", flowId);
        preTaskFilter.and("taskrowid", "=", taskId);
        DataSet ds = QueryServiceHelper
                .queryDataSet(CheckoutFlowFormUtil.class.getName(), "fcc_checkout_pretasks",
                        "flowid,taskrowid,entryentity.tasknumber.id,entryentity.ebizorg.id,entryentity.type,entryentity.bizbooktype.id",
                        new QFilter[]{preTaskFilter},
                        null);
        try {
            // Stored under the dependent task's key, so an empty list is still recorded. A later
            // task with the same key replaces it.
            String key = getCopyKey(task);
            List<String> preTaskList = new ArrayList<>(8);
            for (Row row : ds) {
                long preTaskId = row.getLong("entryentity.tasknumber.id");
                long ebizorgId = row.getLong("entryentity.ebizorg.id");
                String type = row.getString("entryentity.type");
                // An empty type becomes a single space, matching getCopyKey and getKey, so the key
                // strings compare equal and still split into four parts.
                if (StringUtils.isEmpty(type)) {
                    type = " ";
                }
                long bizbooktypeid = row.getLong("entryentity.bizbooktype.id");
                preTaskList.add(preTaskId + "-" + ebizorgId + "-" + type + "-" + bizbooktypeid);
            }
            preTaskMapping.put(key, preTaskList);
        } finally {
            if (ds != null){
                ds.close();
            }
        }
    }

    /**
     * Recreates pre-task records for the saved copy, linking each one by key to the new entry ids.
     */
    private void copyPreTasks(Map<String, List<String>> preTaskMapping, Object newFlowId) {
        DynamicObject newFlow = BusinessDataServiceHelper.loadSingle(newFlowId, "fcc_checkout_flow_detail");
        DynamicObjectCollection taskentry = newFlow.getDynamicObjectCollection("taskentry");
        //保存新流程时的id映射
        Map<String, Long> taskIdMapping = new HashMap<>(taskentry.size());
        // Only entries with a parent are indexed. A pre-task that points at a top-level task
        // therefore finds no id, and its othertaskid becomes null.
        for (DynamicObject task : taskentry) {
            if (task.getLong("pid") != 0L) {
                String key = getKey(task);
                taskIdMapping.put(key, task.getLong("id"));
            }
        }

        for (DynamicObject task : taskentry) {
            String key = getKey(task);
            List<String> list = preTaskMapping.get(key);
            // Tasks without recorded pre-tasks get no pre-task record.
            if (list != null && list.size() > 0) {
                DynamicObject copyPreTask = BusinessDataServiceHelper.newDynamicObject("fcc_checkout_pretasks");
                copyPreTask.set("flowid", newFlow.getLong("id"));
                copyPreTask.set("taskrowid", task.getLong("id"));

                DynamicObjectCollection entryentity = copyPreTask.getDynamicObjectCollection("entryentity");
                int seq = 1;
                for (String keyString : list) {
                    DynamicObject preTaskEntry = entryentity.addNew();
                    Long preTaskId = taskIdMapping.get(keyString);
                    preTaskEntry.set("othertaskid", preTaskId);
                    // The key's four parts fill the entry fields in the same order they were
                    // built: task number, business org, type, and book type.
                    String[] split = keyString.split("-");
                    preTaskEntry.set("tasknumber", split[0]);
                    preTaskEntry.set("ebizorg", split[1]);
                    preTaskEntry.set("type", split[2]);
                    preTaskEntry.set("bizbooktype", split[3]);
                    // Time fields are taken from the dependent task itself, not from the pre-task.
                    preTaskEntry.set("starttime", task.get("starttime"));
                    preTaskEntry.set("endtime", task.get("endtime"));
                    preTaskEntry.set("startdaytime", task.get("startdaytime"));
                    preTaskEntry.set("enddaytime", task.get("enddaytime"));
                    preTaskEntry.set("seq", seq);
                    seq++;
                }
                SaveServiceHelper.save(new DynamicObject[]{copyPreTask});
            }
        }
    }

    //判断视图中是否有新核算组织
    private void getNewOrg(Set<Long> flowOrgIds, List<Long> viewOrgIds, Map<Long, String> orgIdToName, StringBuilder changeViewMessage) {
        // Works on a copy so that the caller's view list stays unchanged. What remains after the
        // removal are the view orgs with no flow in the copied day.
        List<Long> newOrgIds = new ArrayList<>(viewOrgIds);
        newOrgIds.removeAll(flowOrgIds);
        if (newOrgIds.size() > 0) {
            for (Long orgId : newOrgIds) {
                if (orgIdToName.containsKey(orgId)) {
                    String name = orgIdToName.get(orgId);
                    String format = String.format(ResManager.loadKDString("结账组织视图下新增核算组织“%1$s”，请在计划下设置结账任务。",
                            "CheckoutPlanSaveOpPlugin_2", "fi-fcc-opplugin"), name);
                    changeViewMessage.append("\n").append(format);
                }
            }
        }
    }

    /**
     * Looks up the org name from the cache and appends a deleted-org line to the message.
     */
    private void addRedOrgTipMessage(Long orgId, StringBuilder changeViewMessage) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        String format = String.format(ResManager.loadKDString("原结账计划中的核算组织“%1$s”已删除。",
                "CheckoutPlanSaveOpPlugin_1", "fi-fcc-opplugin"), org.getString("name"));
        changeViewMessage.append("\n").append(format);
    }

    /**
     * Builds the "tasknumber-ebizorg-type-bizbooktype" key from a copy built from query rows. It
     * matches, piece for piece, the format that getKey uses on entries loaded after saving.
     */
    public String getCopyKey(DynamicObject task) {
        return CheckoutFlowFormUtil.getCopyKey(task);
    }

    /**
     * Same key format as getCopyKey, but it reads the _id properties of entries loaded back from
     * the database.
     */
    public String getKey(DynamicObject task) {
        long taskId = task.getLong("tasknumber_id");
        long ebizorgId = task.getLong("ebizorg_id");
        String type = task.getString("type");
        if (StringUtils.isEmpty(type)) {
            type = " ";
        }
        long bizbooktypeid = task.getLong("bizbooktype_id");
        return taskId + "-" + ebizorgId + "-" + type + "-" + bizbooktypeid;
    }


    /**
     * Restores parent links in the reloaded copy by matching keys. Tasks with the same key in one
     * flow collapse to the last one.
     */
    private void setTaskParentRelation(DynamicObject newFlow, Map<String, Long> idMapping, Map<String, Long> pidMapping) {
        DynamicObjectCollection taskentry = newFlow.getDynamicObjectCollection("taskentry");
        Map<String, String> relationMap = new HashMap<>(taskentry.size());
        //key是子任务的key，value是上层任务的key
        for (Map.Entry<String, Long> entry : idMapping.entrySet()) {
            String key = entry.getKey();
            long id = entry.getValue();
            // Pairs each child key with its parent's key by matching the child's old pid with an
            // old task id. For example, parent id 100 with key "5-7- -9" and child "6-7- -9" with
            // pid 100 give child → "5-7- -9".
            for (Map.Entry<String, Long> pidEntry : pidMapping.entrySet()) {
                String childKey = pidEntry.getKey();
                long value = pidEntry.getValue();
                if (value == id) {
                    relationMap.put(childKey, key);
                }
            }
        }
        // Maps each key to the entry's new id.
        Map<String, Long> newIdMapping = new HashMap<>(taskentry.size());
        for (DynamicObject task : taskentry) {
            String key = getKey(task);
            long newId = task.getLong("id");
            if (newId != 0) {
                newIdMapping.put(key, newId);
            }
        }
        // For a child key with a known parent key, it sets pid to the parent's new id. If that
        // parent key has no entry, pid is set to null.
        for (DynamicObject task : taskentry) {
            String key = getKey(task);
            String parentKey = relationMap.get(key);
            if (StringUtils.isNotEmpty(parentKey)) {
                Long pid = newIdMapping.get(parentKey);
                task.set("pid", pid);

            }
        }

    }


    /**
     * 获取结账视图下的末级核算组织
     */
    private Map<Object, DynamicObject> getEnableLeafOrgByView(long view) {
        return CheckOutViewUtil.getEnableLeafOrgByView(view);
    }

    /**
     * Loads the full user object of the current user, for the publisher field.
     */
    private DynamicObject getCurrentUser() {
        long currUserId = UserServiceHelper.getCurrentUserId();
        return BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
    }

    /**
     * After the transaction, release notices are sent through the thread service, one plan at a
     * time in the order given.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if ("release".equals(operationKey)) {
            ThreadService.execute(() -> {
                try {
                    for (DynamicObject dataEntity : dataEntities) {
                        sendMessageWithBusiness(dataEntity);
                    }
                } catch (Exception ex) {
                    // The message of any exception is logged and rethrown inside the submitted
                    // task.
                    logger.error("UpdateFlowException：" + ex.getMessage());
                    throw new KDBizException(ex.getMessage());
                }
            }, TaskType.PMGT_RPASCHEMESETTLE_POOL_TASK);
        }
    }

    /**
     * Builds localized title and content for one plan and sends them to everyone who runs its
     * tasks.
     */
    private void sendMessageWithBusiness(DynamicObject dataEntity) {
        long currUserId = UserServiceHelper.getCurrentUserId();
        ILocaleString name = (ILocaleString) dataEntity.get("name");
        long bizId = dataEntity.getLong("id");
        LocaleString methodText = ResManager.getLocaleString("日结", "CheckoutPlanReleasePlugin_7", "fi-fcc-opplugin");
        String checkmethod = "day_check";
        // Day-end wording and target are the default. A month-end plan switches the method text
        // and the workbench check type.
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(dataEntity.getString("method"))) {
            methodText = ResManager.getLocaleString("月结", "CheckoutPlanReleasePlugin_8", "fi-fcc-opplugin");
            checkmethod = "month_check";
        }
        LocaleString tagName = ResManager.getLocaleString("集团智慧月结", "CheckoutPlanReleasePlugin_2", "fi-fcc-opplugin");
        String entityNumber = "fcc_checkout_plan";

        Map<String, String> titleValues = new HashMap<>();
        // Each language of the template is formatted with the plan name in that same language, so
        // title and content stay localized language by language.
        ResManager.getLocaleString("结账计划“%1$s”发布。",
                "CheckoutPlanReleasePlugin_0", "fi-fcc-opplugin").forEach((k, v) -> {
            titleValues.put(k, String.format(v, name.get(k)));
        });

        ILocaleString title = LocaleString.fromMap(titleValues);
        LocaleString finalMethodText = methodText;
        Map<String, String> contentValues = new HashMap<>();
        ResManager.getLocaleString("结账计划“%1$s”已发布，请登录“集团智慧月结>个人工作台”，及时完成%2$s任务。",
                "CheckoutPlanReleasePlugin_1", "fi-fcc-opplugin").forEach((k, v) -> {
            contentValues.put(k, String.format(v, name.get(k), finalMethodText.get(k)));
        });

        ILocaleString content = LocaleString.fromMap(contentValues);
        long planId = dataEntity.getLong("id");
        QFilter qFilter = new QFilter("plan_id", "=", planId);

        // Returns one row per flow task entry of the plan. When a plan has no flows, no message is
        // sent.
        DynamicObjectCollection query = QueryServiceHelper.query("fcc_checkout_flow_detail",
                "id,taskentry.executor,taskentry.planexecutiontor.fbasedataid", new QFilter[]{qFilter});
        if (query.size() > 0) {
            Date month = dataEntity.getDate("month");
            Date startdate = dataEntity.getDate("startdate");
            Date enddate = dataEntity.getDate("enddate");
            Date date = getLatestDate(startdate, enddate);
            // Receivers are the distinct task executors plus every non-zero plan executor, with
            // duplicates removed by the set.
            Set<Long> receivers = query.stream().map(r -> (Long) r.get("taskentry.executor")).collect(Collectors.toSet());
            Set<Long> planExecutionTors = query.stream()
                    .filter(r -> (Long) r.get("taskentry.planexecutiontor.fbasedataid") != 0)
                    .map(r -> (Long) r.get("taskentry.planexecutiontor.fbasedataid"))
                    .collect(Collectors.toSet());
            receivers.addAll(planExecutionTors);
            sendMessage(title, content, currUserId, tagName, entityNumber, receivers, bizId, checkmethod, date, month);
        }
    }

    /**
     * Clamps now into [startdate, enddate] when both are set, otherwise returns now. For example,
     * start on the 1st, end on the 31st and now on the 3rd of the next month gives the 31st.
     */
    private Date getLatestDate(Date startdate, Date enddate) {
        Date now = new Date ();
        if (startdate != null && enddate != null){
            if (now.before(startdate)){
                return startdate;
            }
            if (now.after(enddate)){
                return enddate;
            }
            return now;
        }
        return now;
    }


    /**
     * Sends one notice through the message center, with a link to the personal workbench.
     */
    private void sendMessage(ILocaleString title, ILocaleString content, long senderId, ILocaleString tag, String entityNumber,
                             Set<Long> receivers, Long bizId, String checkmethod, Date date, Date month) {
        List<MessageInfo> messageInfos = new ArrayList<>();
        MessageInfo message = new MessageInfo();
        message.setMessageTitle(title);
        message.setMessageContent(content);
        message.setMessageTag(tag);
        message.setUserIds(receivers.stream().collect(Collectors.toList()));
        message.setSenderId(senderId);
        message.setEntityNumber(entityNumber);
        message.setType("notice");
        message.setOperation("submit");
        message.setTemplateNumber("FCC_001");
        message.setBizDataId(bizId);
        String clientUrl = UrlService.getDomainContextUrl();
        // The link carries the check type, plus month for month checks or the clamped date for day
        // checks, formatted as "yyyy-MM-dd HH:mm:ss".
        String contentUrl = clientUrl + "/index.html?formId=fcc_workbench_person&pkId=1972058526805354496&checkmethod=" + checkmethod;
        if (checkmethod.equals("month_check")) {
            String monthString = DateUtils.formatString(month, "yyyy-MM-dd HH:mm:ss");
            contentUrl = contentUrl + "&month=" + monthString;
        } else if (checkmethod.equals("day_check")) {
            String dateString = DateUtils.formatString(date, "yyyy-MM-dd HH:mm:ss");
            contentUrl = contentUrl + "&date=" + dateString;
        }
        message.setContentUrl(contentUrl);
        Map<String, Object> params = new HashMap<String, Object>();
        message.setParams(params);
        StringBuilder notifyType = new StringBuilder();
        // Only the message-center channel is set as the notify type.
        notifyType.append(MessageChannels.MC);
        message.setNotifyType(notifyType.toString());
        messageInfos.add(message);

        // The list only ever holds the single message built above.
        for (MessageInfo messageInfo : messageInfos) {
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
    }
}
