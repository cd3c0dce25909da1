/*
 * Handles the save of a checkout plan (fcc_checkout_plan). Every saved plan is marked with status
 * C. After the transaction, a newly added plan gets one empty checkout flow for each enabled leaf
 * org of its view; when the save carries copy variables, the flows of a source plan are cloned
 * into the new plan instead. The copy reads the source flow rows ordered by flow id and entry seq,
 * filters tasks by the org's permissions, rebuilds executors, shifts task times, and saves each
 * flow once the next flow begins. After each save it rewires task-set parents and predecessor
 * tasks through a composite key. Progress counts and collected messages are written to the "fcc"
 * app cache under keys suffixed with the taskid variable.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.common.utils.CheckoutFlowFormUtil;
import kd.fi.fcc.common.utils.FccUtil;
import kd.fi.fcc.opplugin.validator.CheckoutPlanSaveValidator;

/**
 * 结账计划-保存插件
 *
 */
public class CheckoutPlanSaveOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Shared logger; the copy path logs orgs it skips and every predecessor key it splits.
     */
    private static final Log log = LogFactory.getLog(CheckoutPlanSaveOpPlugin.class);

    /**
     * Adds every field of the bill entity to the loaded properties, so later reads of fields such
     * as startdate, month or method on the data entities find them loaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CheckoutPlanSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //将所有单据的状态设置为C
        DynamicObject[] dataEntities = e.getDataEntities();
        // Runs inside the transaction before the plan rows are written, so status C is persisted
        // whatever status the form sent.
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("status","C");
        }
    }

    /**
     * 事务结束
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only the save operation generates or copies flows; any other operation key bound to this
        // plugin changes nothing here.
        if(!"save".equals(operationKey)){
            return;
        }
        OperateOption option = getOption();
        // Copy mode needs both variables; taskid is read as well and suffixes every cache key
        // written during the copy, so a caller can poll progress for that particular copy.
        if(option.containsVariable("afterCopyConfirm")
            && option.containsVariable("sourcePk")){
            // Both builders start with a localized header. Lines are appended while copying, and
            // the header length is compared at the end to tell whether anything was added.
            StringBuilder deleteTaskMessage=new StringBuilder(ResManager.
                    loadKDString("任务删除：", "CheckoutPlanSaveOpPlugin_4",
                            "fi-fcc-opplugin",new Object[]{}));
            StringBuilder changeViewMessage = new StringBuilder(ResManager.
                    loadKDString("结账视图变动：", "CheckoutPlanSaveOpPlugin_5",
                            "fi-fcc-opplugin",new Object[]{}));
            String copyConfirm = option.getVariableValue("afterCopyConfirm");
            String sourcePk = option.getVariableValue("sourcePk");
            String taskid = option.getVariableValue("taskid");
            // Only the first data entity is treated as the copy target; every copied flow points
            // to its primary key.
            DynamicObject dataEntity = e.getDataEntities()[0];

            // The new plan supplies the cycle (method) and month of the copies, while oldPlan
            // supplies the source month against which month-end task times are offset.
            DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getPkValue(),"fcc_checkout_plan");
            String method = plan.getString("method");
            Date month = plan.getDate("month");
            DynamicObject oldPlan = BusinessDataServiceHelper.loadSingle(sourcePk,"fcc_checkout_plan");
            // 获取前置任务sql
            SqlBuilder presb = new SqlBuilder();
            presb.append("select c.fflowid ,c.ftaskrowid ,d.fentryid,d.ftaskid,d.febizorgid ,d.ftype ,d.fbizbooktypeid  from t_fcc_checkflow_detail a ");
            presb.append("inner join t_fcc_checkflow_det_entry b on a.fid = b.fid ");
            presb.append("inner join t_fcc_checkout_pretasks c on b.fentryid =c.ftaskrowid  and c.fflowid =a.fid ");
            presb.append("inner join t_fcc_pretasks_detail d on c.fid = d.fid  ");
            presb.append(" where a.fplanid = ? ",  Long.parseLong(sourcePk));

            // Selects all flows of the source plan. It is reused by every later flow query,
            // including getNewOrg and checkPermTask, so narrowing it narrows all of them.
            QFilter qFilter=new QFilter(FCCField.id_("plan"),"=",Long.valueOf(sourcePk));
            // For cycles other than month end, only flows on the source plan's latest flowdate are
            // copied. The single newest row is fetched, and both qFilter and the SQL are narrowed
            // to that date so the two result sets stay aligned.
            if(!CheckoutCycleEnum.MONTH_END.getValue().equals(method)){
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_flow_detail",
                        "id,flowdate", new QFilter[]{qFilter},"flowdate desc",1);
                try{
                    if (dataSet != null && dataSet.hasNext()) {
                        Row lastFlow = dataSet.next();
                        Date flowdate = lastFlow.getDate("flowdate");
                        qFilter.and("flowdate","=",flowdate);
                        presb.append(" and a.fflowdate = ? ", flowdate);
                    }
                }finally{
                    if(dataSet!=null) {
                        dataSet.close();
                    }
                }
            }
            // Groups predecessor rows by "flowId-entryId" of the source entry; each value has the
            // form taskId-ebizorgId-type-bookTypeId. An empty type becomes a single space, as in
            // getKey, so copyPreTasks can resolve it against copied entries. Column 3 is selected
            // but not read. Example: flow 7, entry 9, predecessor task 101, org 202, no type, book
            // 0 gives "7-9" -> ["101-202- -0"].
            Map<String,List<String>> preTaskEntry = DB.query(DBRoute.of("fi"), presb, d -> {
                Map<String,List<String>>  result = new HashMap<>(16);
                while (d.next()) {
                    long fflowid = d.getLong(1);
                    long ftaskrowid = d.getLong(2);
                    String key = ""+ fflowid + "-" + ftaskrowid;
                    long taskId = d.getLong(4);
                    long ebizorgId = d.getLong(5);
                    String type = d.getString(6);
                    if(StringUtils.isEmpty(type)){
                        type = " ";
                    }
                    long bizbooktypeid = d.getLong(7);
                    String value = taskId + "-" + ebizorgId + "-" + type + "-" + bizbooktypeid;
                    List<String> values = result.computeIfAbsent(key, k -> new ArrayList<>());
                    values.add(value);
                }
                return result;
            });

            IAppCache cache = AppCache.get("fcc");
            DataSet flowDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_flow_detail",
                    "id,plan,org,org.name,flowstatus,flowperson,creator,createtime,tasknum,flowdate,billstatus,"
                            + "taskentry.tasknumber,taskentry.tasknumber.tasktype,taskentry.tasknumber.bizsystem,taskentry.id,taskentry.pid,taskentry.eorg,taskentry.ebizorg,taskentry.type,taskentry.maindutytor,"
                            + "taskentry.executiongroup,taskentry.seq,taskentry.starttime,taskentry.endtime,taskentry.startdaytime,taskentry.enddaytime,"
                            + "taskentry.pretasks,taskentry.bizbooktype,taskentry.taskstatus", new QFilter[]{qFilter},"id,taskentry.seq");
            try{
                // If the source plan has no flows under qFilter, nothing is copied, no progress is
                // published and getNewOrg is not called.
                if (flowDataSet!= null && !flowDataSet.isEmpty()) {
                    // Counts over a copy so flowDataSet itself is not consumed. The count covers
                    // one row per flow entry and is published as the total for progress reporting.
                    int count = flowDataSet.copy().count("id",false);
                    cache.put("CopyCheckoutPlanTask_totalTask" + taskid, count);
                    int finishIndex = 0;
                    // The view is that of the new plan and is read ignoring the user's
                    // permissions. viewOrgIds are the orgs whose flows may be copied; orgIdToName
                    // feeds the messages.
                    long view = CheckOutViewUtil.getView(plan.getLong("id"));
                    Map<Object, DynamicObject> orgStructures = getLeafOrgByViewIgnoreAuth(view);
                    List<Long> viewOrgIds = new ArrayList<>(orgStructures.size());
                    Map<Long,String> orgIdToName = new HashMap<>(orgStructures.size());
                    for (Map.Entry<Object, DynamicObject> entry:orgStructures.entrySet()) {
                        DynamicObject orgStructure = entry.getValue();
                        viewOrgIds.add(orgStructure.getLong("org.id"));
                        orgIdToName.put(orgStructure.getLong("org.id"),orgStructure.getString("org.name"));
                    }
                    // Reports view orgs that have no flow in the source plan and creates empty
                    // flows for them, before any source flow is copied.
                    getNewOrg(plan, qFilter, viewOrgIds,orgIdToName,changeViewMessage);
                    // Filled only when copyConfirm is Yes. It maps execution group -> org ->
                    // "userId-isMainDuty" strings of the group's current members.
                    Map<Long, Map<Long, Set<String>>> memberMap = getMemberMap(copyConfirm, viewOrgIds, flowDataSet);
                    // Per-flow state. nowAndLastFlowId holds the current and previous source flow
                    // id, so a finished flow can be saved when the next one starts. taskIds,
                    // idAndPid, idMapping, pidMapping, preTaskMapping and taskNum belong to the
                    // flow being built and are reset after each save. decreaseFlowIds and
                    // noPermissionFlowIds hold source flow ids whose remaining rows are skipped.
                    Map<String,Long> nowAndLastFlowId=new HashMap<>(2);
                    Map<Long, DynamicObject> flowMap = new HashMap<>(16);
                    List<Long> taskIds = new ArrayList<>(1);
                    List<Long> noPermissionFlowIds=new ArrayList<>(1);
                    List<Long> decreaseFlowIds=new ArrayList<>(1);
                    Map<String,Long> idMapping = new HashMap<>(16);
                    Map<String,Long> pidMapping = new HashMap<>(16);
                    Map<String,List<String>> preTaskMapping = new HashMap<>(16);
                    Map<Long,Long> idAndPid=new HashMap<>(16);
                    int taskNum = 0;
                    //查询其余复制的结账计划流程的任务执行人
                    Map<Long, Set<Long>> copyUserMap = new HashMap<>(16);
                    // When copyConfirm is not Yes, the source executors are kept. copyUserMap maps
                    // each source entry id to the user ids in its planexecutiontor collection; the
                    // query returns one row per user, and entries without users are left out.
                    if(!copyConfirm.equals(String.valueOf(MessageBoxResult.Yes.getValue()))){
                        DataSet planExecutiontorDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_flow_detail",
                                "id,taskentry.id,taskentry.planexecutiontor.fbasedataid,taskentry.maindutytor,taskentry.executiongroup,taskentry.seq",
                                new QFilter[]{qFilter},"id,taskentry.seq");
                        try{
                            while (planExecutiontorDataSet.hasNext()) {
                                Row row = planExecutiontorDataSet.next();
                                if(row.get("taskentry.planexecutiontor.fbasedataid") != null){
                                    Long entryId = row.getLong("taskentry.id");
                                    Set<Long> copyUsers = copyUserMap.get(entryId);
                                    if(copyUsers == null){
                                        copyUsers = new HashSet<>();
                                    }
                                    Long userId = row.getLong("taskentry.planexecutiontor.fbasedataid");
                                    copyUsers.add(userId);
                                    copyUserMap.put(entryId,copyUsers);
                                }
                            }
                        }finally{
                            if(planExecutiontorDataSet!=null) {
                                planExecutiontorDataSet.close();
                            }
                        }
                    }
                    // Rows arrive ordered by flow id and then seq, so all entries of one flow are
                    // contiguous; the save-on-flow-change logic below depends on that.
                    while (flowDataSet.hasNext()) {
                        Row row = flowDataSet.next();
                        Long flowId = row.getLong("id");
                        Long orgId = row.getLong("org");
                        String orgName = row.getString("org.name");
                        // Remaining rows of a flow already classified as dropped or
                        // permission-less are ignored without counting toward progress.
                        if(decreaseFlowIds.contains(flowId) || noPermissionFlowIds.contains(flowId)){
                            continue;
                        }
                        // Shifts the window only on the first row of a new flow id. For example,
                        // after flows 5 and then 8, now=8 and last=5.
                        if(!nowAndLastFlowId.containsValue(flowId)){
                            nowAndLastFlowId.put("lastFlowId",nowAndLastFlowId.get("nowFlowId"));
                            nowAndLastFlowId.put("nowFlowId",flowId);
                        }
                        DynamicObject copyFlow;
                        if(flowMap.containsKey(flowId)){
                            copyFlow = flowMap.get(flowId);
                        }else{
                            Long lastFlowId = nowAndLastFlowId.get("lastFlowId");
                            //保存上个org
                            if(lastFlowId != null && flowMap.get(lastFlowId) != null && !flowId.equals(lastFlowId)){
                                flowMap.get(lastFlowId).set("tasknum",taskNum);
                                saveFlow(preTaskMapping, idMapping, pidMapping, flowMap.get(lastFlowId));
                                taskIds.clear();
                                idAndPid.clear();
                                idMapping.clear();
                                pidMapping.clear();
                                preTaskMapping.clear();
                                taskNum = 0;
                            }
                            //该组织不在结账组织视图内
                            if(!viewOrgIds.contains(orgId)){
                                addRedOrgTipMessage(orgName, changeViewMessage);
                                log.info("CheckoutPlanSaveOpPlugin():"+ orgName +"组织减少,提示信息,跳过复制");
                                decreaseFlowIds.add(flowId);
                                continue;
                            }
                            //获取组织有权限的任务
                            DynamicObjectCollection permissionTasks = BaseDataServiceHelper.queryBaseData("fcc_checkout_task",orgId, new QFilter("enable","=","1"),"id");
                            //组织没有有权限的任务,结账计划保存，流程保存
                            if(permissionTasks.isEmpty()){
                                log.info("CheckoutPlanSaveOpPlugin():"+ orgId +"组织没有有权限的任务，跳过复制流程");
                                createFlow(plan,orgId);
                                noPermissionFlowIds.add(flowId);
                                continue;
                            }
                            //剔除无权限并生成prompt
                            taskIds = permissionTasks.stream().map(task -> task.getLong("id")).collect(Collectors.toList());
                            idAndPid=checkPermTask(qFilter, taskIds,orgId,deleteTaskMessage);

                            // 流程表头复制保存
                            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("fcc_checkout_flow_detail");
                            copyFlow = new DynamicObject(dataEntityType);
                            copyFlow.set("plan", dataEntity.getPkValue());
                            copyFlow.set("org",orgId);
                            copyFlow.set("flowstatus", CheckoutFlowStatusEnum.unconfirm.getType());// 状态：结算-执行状态:未确认
                            copyFlow.set("creator", RequestContext.get().getCurrUserId());// 创建人
                            copyFlow.set("createtime", new Date());// 创建时间
                            copyFlow.set("billstatus","A");// 流程单据状态 保存
                            // Month-end flows are dated by the new plan's month, other cycles by
                            // its startdate.
                            if(CheckoutCycleEnum.MONTH_END.getValue().equals(method)){
                                copyFlow.set("flowdate",month);
                            }else{
                                copyFlow.set("flowdate",dataEntity.getDate("startdate"));
                            }
                            // Keyed by source flow id, so the following rows of the same flow
                            // append entries to this same object.
                            flowMap.put(flowId,copyFlow);
                        }
                        Long checkoutTaskId = row.getLong("taskentry.tasknumber");
                        //任务为空 跳过
                        copyRow:
                        if(checkoutTaskId != 0){
                            String taskType = row.getString("taskentry.tasknumber.tasktype");
                            long taskId = row.getLong("taskentry.id");
                            long pid = row.getLong("taskentry.pid");
                            // Entries dropped by checkPermTask, including descendants of removed
                            // task sets, are not copied.
                            if(!idAndPid.containsKey(taskId)){
                                break copyRow;
                            }
                            //任务集，且是011需要复制的任务集 当前行任务[pid]是任务集，所有任务pid不包含当前行任务id，不是011需要复制的任务集，跳过
                            if(TaskTypeEnum.TASK_SET.getType().equals(taskType)){
                                Collection<Long> allPid = idAndPid.values();
                                //pid不存在id和不是需要复制的父任务集刚忽略
                                if(!allPid.contains(taskId) && !getLeafTask(idAndPid,taskId,allPid)){
                                    break copyRow;
                                }
                            }
                            // The new entry is appended to the copy flow before its fields are
                            // set, so entry order follows the source seq.
                            DynamicObjectCollection copyTaskEntry = copyFlow.getDynamicObjectCollection("taskentry");
                            DynamicObject copyTask = copyTaskEntry.addNew();
                            // Executors, main duty and execution group are set only on ordinary
                            // tasks, never on task sets.
                            if(!TaskTypeEnum.TASK_SET.getType().equals(taskType)){
                                //复制入口有变动，则
                                if(copyConfirm.equals(String.valueOf(MessageBoxResult.Yes.getValue()))){
                                    if(!memberMap.isEmpty()){
                                        Long executionGroupId = row.getLong("taskentry.executiongroup");
                                        Map<Long, Set<String>> orgUserMap = memberMap.get(executionGroupId);
                                        if(orgUserMap != null && orgUserMap.size() > 0){
                                            Set<String> userIds = orgUserMap.get(orgId);
                                            if(userIds != null && userIds.size() > 0){
                                                DynamicObjectCollection planExecutionTors = copyTask.getDynamicObjectCollection("planexecutiontor");
                                                //处理主管修改分组后为否的情况
                                                long mainDutyId = 0;
                                                for (String user:userIds) {
                                                    String[] userSplit = user.split("-");
                                                    String userId = userSplit[0];
                                                    String isMainDuty = userSplit[1];
                                                    if(Boolean.parseBoolean(isMainDuty)){
                                                        mainDutyId = Long.parseLong(userId);
                                                        break;
                                                    }
                                                }
                                                if(mainDutyId != 0){
                                                    DynamicObject planExecutionTor = planExecutionTors.addNew();
                                                    planExecutionTor.set("fbasedataid",mainDutyId);
                                                    copyTask.set("maindutytor",mainDutyId);
                                                }
                                                // Adds every member not flagged as main duty after
                                                // the main one, so the main person is not listed
                                                // twice.
                                                for (String user:userIds) {
                                                    String[] userSplit = user.split("-");
                                                    String userId = userSplit[0];
                                                    String isMainDuty = userSplit[1];
                                                    if(!Boolean.parseBoolean(isMainDuty)){
                                                        DynamicObject planExecutionTor = planExecutionTors.addNew();
                                                        planExecutionTor.set("fbasedataid",Long.parseLong(userId));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }else{
                                    // Copies the source main duty person as the first executor,
                                    // then the remaining source executors. Removing mainDutyId
                                    // from the set keeps that person from being added twice.
                                    Set<Long> copyPlanExecutionTors = copyUserMap.get(taskId);
                                    DynamicObjectCollection planExecutionTors = copyTask.getDynamicObjectCollection("planexecutiontor");
                                    Long mainDutyId = row.getLong("taskentry.maindutytor");
                                    if(mainDutyId != 0){
                                        DynamicObject planExecutionTor = planExecutionTors.addNew();
                                        planExecutionTor.set("fbasedataid",mainDutyId);
                                    }
                                    if(copyPlanExecutionTors != null && copyPlanExecutionTors.size() > 0){
                                        copyPlanExecutionTors.remove(mainDutyId);
                                        for (Long userId:copyPlanExecutionTors) {
                                            DynamicObject planExecutionTor = planExecutionTors.addNew();
                                            planExecutionTor.set("fbasedataid",userId);
                                        }
                                    }
                                    copyTask.set("maindutytor",mainDutyId);
                                }
                                copyTask.set("executiongroup",row.getLong("taskentry.executiongroup"));
                            }
                            // 复制行
                            copyTask.set("tasknumber",checkoutTaskId);
                            copyTask.set("eorg",row.get("taskentry.eorg"));
                            copyTask.set("ebizorg",row.get("taskentry.ebizorg"));
                            copyTask.set("type",row.get("taskentry.type"));
                            copyTask.set("bizbooktype",row.get("taskentry.bizbooktype"));
                            copyTask.set("taskstatus",TaskStatusEnum.NOT_START.getType());
                            copyTask.set("seq",row.get("taskentry.seq"));
                            // taskNum counts ordinary tasks only; it becomes the flow's tasknum
                            // when the flow is saved.
                            if(!TaskTypeEnum.TASK_SET.getType().equals(taskType)){
                                taskNum++;
                                // Month-end tasks hold absolute times, which are moved to the same
                                // day offset and time of day in the new plan's month. Other cycles
                                // hold daytime values, which are copied unchanged.
                                if(CheckoutCycleEnum.MONTH_END.getValue().equals(method)){
                                    Date starttime = row.getDate("taskentry.starttime");
                                    Date endtime = row.getDate("taskentry.endtime");
                                    //原计划的时间
                                    Date oldMonth = oldPlan.getDate("month");
                                    //传递对应的时分秒
                                    copyTask.set("starttime",getDayOfCurrentMonth(oldMonth,starttime,month));
                                    copyTask.set("endtime",getDayOfCurrentMonth(oldMonth,endtime,month));
                                }else{
                                    copyTask.set("startdaytime",row.get("taskentry.startdaytime"));
                                    copyTask.set("enddaytime",row.get("taskentry.enddaytime"));
                                }
                            }
                            else {
                                // Day-end task sets get -1 in both daytime fields.
                                if(CheckoutCycleEnum.DAY_END.getValue().equals(method)){
                                    copyTask.set("startdaytime",-1);
                                    copyTask.set("enddaytime",-1);
                                }
                            }
                            // 前后置任务
                            String entryKey = "" + flowId + "-" + taskId;
                            List<String> entryValues = preTaskEntry.get(entryKey);
                            if (entryValues != null) {
                                preTaskMapping.put(CheckoutFlowFormUtil.getCopyKey(copyTask),entryValues);
                            }
                            String key =CheckoutFlowFormUtil.getCopyKey(copyTask);
                            //任务集pid、id都要
                            if(TaskTypeEnum.TASK_SET.getType().equals(taskType)){
                                idMapping.put(key,taskId);
                                if (pid != 0L){
                                    pidMapping.put(key,pid);
                                }
                            }
                            else if (pid != 0L){
                                pidMapping.put(key,pid);
                            }
                        }
                        // The last row of the data set saves the flow under construction, since no
                        // following flow will trigger its save.
                        if(!flowDataSet.hasNext()){
                            copyFlow.set("tasknum",taskNum);
                            saveFlow(preTaskMapping, idMapping, pidMapping, copyFlow);
                        }
                        finishIndex += 1;
                        // Progress is published every 500 processed rows; rows of flows skipped by
                        // continue are not counted, so the finished count can stay below the
                        // published total.
                        if(finishIndex%500 == 0){
                            cache.put("CopyCheckoutPlanTask_finishTask"+ taskid, finishIndex);
                        }
                    }
                    // Final progress value, one above the processed row count.
                    cache.put("CopyCheckoutPlanTask_finishTask"+ taskid, ++finishIndex);
                }
            }finally{
                if(flowDataSet!=null) {
                    flowDataSet.close();
                }
            }
            // Fresh header strings to compare against. A builder longer than its header had lines
            // appended; only then is that message put into the operation option and the cache.
            String delTaskMess = ResManager.
                    loadKDString("任务删除：", "CheckoutPlanSaveOpPlugin_4",
                            "fi-fcc-opplugin",new Object[]{});
            String changeViewMess = ResManager.
                    loadKDString("结账视图变动：", "CheckoutPlanSaveOpPlugin_5",
                            "fi-fcc-opplugin",new Object[]{});
            if(deleteTaskMessage.length()>delTaskMess.length()){
                deleteTaskMessage.append("\n\n");
                getOption().setVariableValue("deleteTaskMessage",deleteTaskMessage.toString());
                cache.put("CopyCheckoutPlanTask_deleteTaskMessage"+taskid, deleteTaskMessage.toString());
            }
            if(changeViewMessage.length()>changeViewMess.length()){
                getOption().setVariableValue("changeViewMessage",changeViewMessage.toString());
                cache.put("CopyCheckoutPlanTask_changeViewMessage"+taskid,changeViewMessage.toString());
            }
            return;
        }
        // Outside copy mode, flows are generated only when the save carries OperationStatus
        // ADDNEW, that is, for a newly added plan.
        if(option.containsVariable("OperationStatus")){
            String operationStatus = option.getVariableValue("OperationStatus");
            if(operationStatus.equals(OperationStatus.ADDNEW.name())){
                createFlows(e);
            }
        }
    }

    private void saveFlow(Map<String, List<String>> preTaskMapping, Map<String, Long> idMapping, Map<String, Long> pidMapping, DynamicObject copyFlow) {
        // Saves the copied flow with its entries, which assigns new entry ids. If any entry has a
        // parent, the saved flow is reloaded, its pids are mapped from source ids to new ids, and
        // it is saved again. Predecessor records come last because they reference the new entry
        // ids. A flow with no parents and no predecessors is saved once.
        DynamicObject[] newFlows = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{copyFlow});
        // 任务集-父关系
        if(!pidMapping.isEmpty()){
            DynamicObject newFlow = BusinessDataServiceHelper.loadSingle(newFlows[0].getPkValue(), "fcc_checkout_flow_detail");
            setTaskParentRelation(newFlow, idMapping,pidMapping);
            SaveServiceHelper.save(new DynamicObject[]{newFlow});
        }
        // 前后置任务
        if(!preTaskMapping.isEmpty()){
            copyPreTasks(preTaskMapping,newFlows[0].getPkValue());
        }
    }

    /**
     * Collects the execution group ids of every source entry from a copy of flowDataSet, which
     * leaves the original for the main loop, then loads the members of those groups. Only orgs in
     * viewOrgIds are kept, and a group is stored only if it has at least one such org. Returns an
     * empty map when copyConfirm is not Yes or no entry has a group.
     */
    private Map<Long, Map<Long,Set<String>>> getMemberMap(String copyConfirm, List<Long> viewOrgIds, DataSet flowDataSet) {
        Map<Long, Map<Long,Set<String>>> memberMap = new HashMap<>(16);
        //查询结账组织有权限的复制流程 以及 执行组有变动的流程中的执行人。
        if(copyConfirm.equals(String.valueOf(MessageBoxResult.Yes.getValue()))){
            Set<Long> executionGroupSet = new HashSet<>();
            DataSet copyFlowDataSet = flowDataSet.copy();
            try{
                while (copyFlowDataSet.hasNext()){
                    Row row = copyFlowDataSet.next();
                    if(row.get("taskentry.executiongroup") != null){
                        Long executionGroupId = row.getLong("taskentry.executiongroup");
                        // Group id 0 means no group and is not queried.
                        if(executionGroupId!=0){
                            executionGroupSet.add(executionGroupId);
                        }
                    }
                }
            }finally{
                if(copyFlowDataSet!=null) {
                    copyFlowDataSet.close();
                }
            }
            if(executionGroupSet.size()>0){
                QFilter groupFilter = new QFilter("checkoutexecugroup", "in", executionGroupSet);
                String selectFields = "checkoutexecugroup,account_org_entity,account_org_entity.accountorg.id,"
                        + "account_org_entity.execu_user_entity,account_org_entity.execu_user_entity.user.id,account_org_entity.execu_user_entity.mainduty";
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"fcc_checkout_execu_user",
                        selectFields,new QFilter[]{groupFilter},"");
                try{
                    while (dataSet.hasNext()){
                        Row row = dataSet.next();
                        Long checkOutExecuGroupId = row.getLong("checkoutexecugroup");
                        Map<Long, Set<String>> orgMemberMap = memberMap.get(checkOutExecuGroupId);
                        if(orgMemberMap == null){
                            orgMemberMap = new HashMap<>(16);
                        }
                        Long orgId = row.getLong("account_org_entity.accountorg.id");
                        if(viewOrgIds.contains(orgId)){
                            Long userId = row.getLong("account_org_entity.execu_user_entity.user.id");
                            Boolean mainDuty = row.getBoolean("account_org_entity.execu_user_entity.mainduty");
                            Set<String> userSet = orgMemberMap.get(orgId);
                            if(userSet == null){
                                userSet =  new HashSet<>();
                            }
                            // Stored as "userId-mainDuty", the string that the copy loop splits on
                            // "-".
                            userSet.add(userId + "-" + mainDuty);
                            orgMemberMap.put(orgId,userSet);
                        }
                        if(!orgMemberMap.isEmpty()){
                            memberMap.put(checkOutExecuGroupId,orgMemberMap);
                        }
                    }
                }finally{
                    if(dataSet!=null) {
                        dataSet.close();
                    }
                }
            }
        }
        return memberMap;
    }

    /**
     * Walks down from taskId through idAndPid (entry id -> pid). For the first child that is
     * itself a parent, it returns the result of recursing into that child. For a child that is no
     * one's parent, it loads fcc_checkout_task by that child's id and returns true when the task
     * exists and is not a task set. Returns false when no child qualifies.
     */
    private boolean getLeafTask(Map<Long, Long> idAndPid, long taskId,Collection<Long> allPid) {
        for (Map.Entry<Long,Long> entry:idAndPid.entrySet()) {
            Long value = entry.getValue();
            if(value == taskId){
                Long key = entry.getKey();
                if(allPid.contains(key)){
                    return getLeafTask(idAndPid, key,allPid);
                }else{
                    DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(key, "fcc_checkout_task");
                    if(task!=null && !task.getString("tasktype").equals(TaskTypeEnum.TASK_SET.getType())){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads this org's source entries in seq order and records each entry's id -> pid. An entry
     * whose task is not in taskIds is removed, reported and remembered as a removed parent. An
     * entry whose pid is a removed parent is removed and reported too; if it is a task set it is
     * also remembered, so removal cascades through nested sets, provided a parent's seq precedes
     * its children's.
     */
    private Map<Long, Long> checkPermTask(QFilter qFilter, List<Long> taskIds, Long orgId,StringBuilder deleteTaskMessage) {
        Map<Long,Long> idAndPid = new HashMap<>(16);
        List<Long> parentTaskIds = new ArrayList<>(10);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_flow_detail",
                "id,plan,org,org.name,taskentry.tasknumber,taskentry.tasknumber.name,taskentry.tasknumber.tasktype,taskentry.id,taskentry.pid",
                new QFilter[]{qFilter,new QFilter("org","=",orgId)},"id,taskentry.seq");
        try{
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String orgName = row.getString("org.name");
                Long checkoutTaskId = row.getLong("taskentry.tasknumber");
                String taskName = row.getString("taskentry.tasknumber.name");
                String taskType = row.getString("taskentry.tasknumber.tasktype");
                Long id = row.getLong("taskentry.id");
                Long pid = row.getLong("taskentry.pid");
                idAndPid.put(id,pid);
                // Entries with task number 0 are never removed here.
                if(checkoutTaskId != 0 && !taskIds.contains(checkoutTaskId)){
                    parentTaskIds.add(id);
                    String format = String.format(ResManager.loadKDString("核算组织“%1$s”无权限使用结账任务“%2$s”，已自动删除。",
                                    "CheckoutPlanSaveOpPlugin_3","fi-fcc-opplugin",new Object[]{}),
                            orgName,taskName);
                    deleteTaskMessage.append("\n").append(format);
                    idAndPid.remove(id);
                }else if(parentTaskIds.contains(pid)){
                    if(TaskTypeEnum.TASK_SET.getType().equals(taskType)){
                        parentTaskIds.add(id);
                    }
                    String format = String.format(ResManager.loadKDString("核算组织“%1$s”无权限使用结账任务“%2$s”，已自动删除。",
                                    "CheckoutPlanSaveOpPlugin_3","fi-fcc-opplugin",new Object[]{}),
                            orgName,taskName);
                    deleteTaskMessage.append("\n").append(format);
                    idAndPid.remove(id);
                }
            }
        }finally{
            if(dataSet!=null) {
                dataSet.close();
            }
        }
        return idAndPid;
    }

    /**
     * 获取当前日期
     * @param oldMonth 计划时间
     * @param date 任务开始时间|结束时间
     */
    private Date getDayOfCurrentMonth(Date oldMonth,Date date,Date month) {
        // Keeps the day offset and time of day of date relative to FccUtil.getTDate(oldMonth), and
        // applies them to FccUtil.getTDate(month). Example: a date 3 days and 08:15:30 after the
        // old base gives days = 3, and the result is the new base plus 3 days at 08:15:30.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        //获取任务开始时间的时分秒
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);

        //将时分秒清零
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        Date taskDay = cal.getTime();
        Date oldTDate = FccUtil.getTDate(oldMonth);
        //任务时间距离当前结账计划所属月的天数
        long millis = taskDay.getTime() - oldTDate.getTime();
        int days = (int) (millis / (1000*24*3600));

        //计算本月任务的时间
        Date tDate = FccUtil.getTDate(month);
        cal.setTime(tDate);
        cal.add(Calendar.DATE,days);

        //将时分秒添加至当前月任务时间中
        cal.set(Calendar.HOUR_OF_DAY,h);
        cal.set(Calendar.MINUTE,m);
        cal.set(Calendar.SECOND,s);

        return cal.getTime();
    }

    /**
     * 保存前后置任务
     */
    private void copyPreTasks(Map<String,List<String>> preTaskMapping, Object newFlowId){
        // Reloads the saved flow so its entries carry their new ids. Non-task-set entries are
        // indexed by getKey; entries sharing one key map to the last one seen.
        DynamicObject newFlow = BusinessDataServiceHelper.loadSingle(newFlowId, "fcc_checkout_flow_detail");
        //非任务集分录：组合键 -> 分录id
        DynamicObjectCollection taskentry = newFlow.getDynamicObjectCollection("taskentry");
        Map<String,Long> taskIdMapping = new HashMap<>(taskentry.size());
        for (DynamicObject task:taskentry){
            DynamicObject checkoutTask = task.getDynamicObject("tasknumber");
            String taskType = checkoutTask.getString("tasktype");
            if(!TaskTypeEnum.TASK_SET.getType().equals(taskType)){
                String key = getKey(task);
                taskIdMapping.put(key,task.getLong("id"));
            }
        }
        // For each entry with predecessors, one fcc_checkout_pretasks record is built and saved,
        // linking the new flow id and entry id to its predecessor rows.
        for (DynamicObject task:taskentry){
            String key = getKey(task);
            List<String> list = preTaskMapping.get(key);
            if(list!=null && list.size()>0){
                DynamicObject copyPreTask = BusinessDataServiceHelper.newDynamicObject("fcc_checkout_pretasks");
                copyPreTask.set("flowid",newFlow.getLong("id"));
                copyPreTask.set("taskrowid",task.getLong("id"));
                DynamicObjectCollection entryentity = copyPreTask.getDynamicObjectCollection("entryentity");
                int seq = 1;
                for (String keyString:list){
                    log.info(this.getClass().getName() + "-前置任务联合唯一字段："+keyString);
                    DynamicObject preTaskEntry = entryentity.addNew();
                    // othertaskid resolves the predecessor to its new entry id through the same
                    // composite key; it is null when the predecessor was not copied into this
                    // flow. The key is split on "-" into task, business org, type and book type,
                    // so none of those parts may contain a hyphen.
                    Long preTaskId = taskIdMapping.get(keyString);
                    preTaskEntry.set("othertaskid",preTaskId);
                    String[] split = keyString.split("-");
                    log.info(this.getClass().getName() + "-前置任务联合唯一字段拆分-任务split[0]："+split[0]);
                    log.info(this.getClass().getName() + "-前置任务联合唯一字段拆分-业务组织split[1]："+split[1]);
                    log.info(this.getClass().getName() + "-前置任务联合唯一字段拆分-类型(业务应用)split[2]："+split[2]);
                    log.info(this.getClass().getName() + "-前置任务联合唯一字段拆分-类型split[3]："+split[3]);
                    preTaskEntry.set("tasknumber",split[0]);
                    preTaskEntry.set("ebizorg",split[1]);
                    // Type and book type are set only when the type part is not empty according to
                    // StringUtils.isNotEmpty.
                    if(StringUtils.isNotEmpty(split[2])){
                        preTaskEntry.set("type",split[2]);
                        preTaskEntry.set("bizbooktype",split[3]);
                    }
                    // Predecessor rows take the times of the entry they belong to, not those of
                    // the predecessor.
                    preTaskEntry.set("starttime",task.get("starttime"));
                    preTaskEntry.set("endtime",task.get("endtime"));
                    preTaskEntry.set("startdaytime",task.get("startdaytime"));
                    preTaskEntry.set("enddaytime",task.get("enddaytime"));
                    // seq numbers the predecessor rows from 1, in list order.
                    preTaskEntry.set("seq",seq);
                    seq++;
                }
                SaveServiceHelper.save(new DynamicObject[]{copyPreTask});
            }
        }
    }

    /**
     * 设置复制的任务父任务
     */
    private void setTaskParentRelation(DynamicObject newFlow, Map<String,Long> idMapping, Map<String,Long> pidMapping) {
        // Joins the two maps on source ids. For each task set (copy key -> source entry id), every
        // entry whose source pid equals that id gets a relation from child key to task set key.
        // Example: a set with source id 40 under key A and a child with source pid 40 under key B
        // give B -> A.
        DynamicObjectCollection taskentry = newFlow.getDynamicObjectCollection("taskentry");
        Map<String,String> relationMap=new HashMap<>(taskentry.size());
        for (Map.Entry<String,Long> entry:idMapping.entrySet()) {
            String key = entry.getKey();
            long id = entry.getValue();
            for (Map.Entry<String,Long> pidEntry:pidMapping.entrySet()){
                String childKey = pidEntry.getKey();
                long value = pidEntry.getValue();
                if(value == id){
                    relationMap.put(childKey,key);
                }
            }
        }

        // Indexes the saved task-set entries by key to their new ids. Each entry with a relation
        // then gets that id as pid; children whose parent set was not copied keep the pid they
        // were saved with.
        Map<String,Long> newIdMapping=new HashMap<>(taskentry.size());
        for (DynamicObject task: taskentry) {
            String key = getKey(task);
            DynamicObject checkoutTask = task.getDynamicObject("tasknumber");
            String taskType = checkoutTask.getString("tasktype");
            long id = task.getLong("id");
            if(TaskTypeEnum.TASK_SET.getType().equals(taskType)){
                newIdMapping.put(key,id);
            }
        }
        for (DynamicObject task: taskentry){
            String key = getKey(task);
            String parentKey = relationMap.get(key);
            if(StringUtils.isNotEmpty(parentKey)){
                Long pid = newIdMapping.get(parentKey);
                task.set("pid",pid);
            }
        }
    }

    /**
     * 获取前后置任务的组合键
     */
    public String getKey(DynamicObject task) {
        // Builds taskId-ebizorgId-type-bookTypeId, with a blank type as a single space and a
        // missing book type as 0, e.g. "101-202- -0". It must match both the predecessor strings
        // built from the SQL and CheckoutFlowFormUtil.getCopyKey; otherwise predecessor and parent
        // links stay unset.
        long taskId = task.getLong("tasknumber_id");
        long ebizorgId = task.getLong("ebizorg_id");
        String type = task.getString("type");
        if(StringUtils.isEmpty(type)){
            type = " ";
        }
        DynamicObject bizbooktype = task.getDynamicObject("bizbooktype");
        long bizbooktypeid = 0L;
        if(bizbooktype!=null){
            bizbooktypeid = bizbooktype.getLong("id");
        }
        return taskId+ "-" + ebizorgId + "-" + type + "-" + bizbooktypeid;
    }

    /**
     * 原结账计划中的核算组织已删除
     */
    private void addRedOrgTipMessage(String orgName,StringBuilder changeViewMessage){
        // Appends one line naming an org of the source plan that is no longer a leaf enabled org
        // of the view.
        String format = String.format(ResManager.
                        loadKDString("原结账计划中的核算组织“%1$s”已删除。", "CheckoutPlanSaveOpPlugin_1",
                                "fi-fcc-opplugin", new Object[]{}),
                orgName);
        changeViewMessage.append("\n").append(format);
    }

    /**
     * 视图变动-新增组织
     */
    private void getNewOrg(DynamicObject plan, QFilter qFilter, List<Long> viewOrgIds,Map<Long,String> orgIdToName,
                           StringBuilder changeViewMessage) {
        // Collects the orgs of the source flows under qFilter, so with a flowdate filter only that
        // date's flows count.
        Set<Long> orgIds = new HashSet<>(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_flow_detail",
                "id,plan,org",new QFilter[]{qFilter},"id");
        try{
            if(dataSet!=null) {
                while (dataSet.hasNext()){
                    Row row = dataSet.next();
                    Long orgId = row.getLong("org");
                    orgIds.add(orgId);
                }
            }
        }finally{
            if(dataSet!=null){
                dataSet.close();
            }
        }
        // Works on a copy so viewOrgIds is left unchanged; the difference is the set of view orgs
        // with no source flow. Example: view {1,2,3} and source orgs {1,3} leave [2].
        List<Long> newOrgIds = new ArrayList<>(viewOrgIds);
        newOrgIds.removeAll(orgIds);

        if(newOrgIds.size()>0){
            for (Long orgId:newOrgIds){
                // A message is added only for orgs with a known name, but an empty flow is created
                // for every org in the difference.
                if(orgIdToName.containsKey(orgId)){
                    String name = orgIdToName.get(orgId);
                    String format = String.format(ResManager.
                                    loadKDString("结账组织视图下新增核算组织“%1$s”，请在计划下设置结账任务。",
                                            "CheckoutPlanSaveOpPlugin_2",
                                            "fi-fcc-opplugin",new Object[]{}),
                            name);
                    changeViewMessage.append("\n").append(format);
                }
            }
            createFlowsForAddOrg(plan, newOrgIds);
        }
    }

    /**
     * 视图变动-新增组织，单独生成空壳流程
     */
    private void createFlowsForAddOrg(DynamicObject plan, List<Long> viewOrgIds) {
        // One empty flow per added org, each saved on its own, dated by the plan's method like the
        // copied flows.
        for (Long orgId:viewOrgIds) {
            DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("fcc_checkout_flow_detail");
            flow.set("plan",plan.getPkValue());
            flow.set("org",orgId);
            flow.set("flowstatus", CheckoutFlowStatusEnum.unconfirm.getType());//状态：结算-执行状态:未确认
            flow.set("creator", RequestContext.get().getCurrUserId());// 创建人
            flow.set("createtime", new Date());// 创建时间
            flow.set("billstatus","A");// 流程单据状态 保存
            // tasknum is set to the value the new object already holds.
            flow.set("tasknum",flow.getInt("tasknum"));
            String method = plan.getString("method");
            if(CheckoutCycleEnum.MONTH_END.getValue().equals(method)){
                Date month = plan.getDate("month");
                flow.set("flowdate",month);
            }else{
                flow.set("flowdate",plan.getDate("startdate"));
            }
            SaveServiceHelper.save(new DynamicObject[]{flow});
        }
    }

    /**
     * 获取结账视图下已启用的末级核算组织（不校验权限）
     */
    private Map<Object, DynamicObject> getLeafOrgByViewIgnoreAuth(long view) {
        return CheckOutViewUtil.getEnableLeafOrgByView(view);
    }

    /**
     * 生成结账流程单据
     */
    private void createFlows(EndOperationTransactionArgs e) {
        // Runs once per saved plan: it reloads the plan, resolves its view and creates one empty
        // flow for each enabled leaf org.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity:dataEntities) {
            DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getPkValue(), "fcc_checkout_plan");
            long view = CheckOutViewUtil.getView(plan.getLong("id"));
            Map<Object, DynamicObject> enableLeafOrgByView = getLeafOrgByViewIgnoreAuth(view);
            List<Long> viewOrgIds = enableLeafOrgByView.values().stream().map(dynamicObject -> dynamicObject.getLong("org.id")).collect(Collectors.toList());
            for(Long orgId:viewOrgIds){
                createFlow(plan, orgId);
            }
        }
    }

    /**
     * 生成流程实体
     *
     * @param plan  结账计划实体
     * @param orgId 组织id
     */
    private void createFlow(DynamicObject plan, long orgId) {
        // Builds an empty, unconfirmed flow in bill status A with tasknum 0, dated by month for
        // month-end plans and by startdate otherwise, and saves it at once in its own save call.
        MainEntityType dt = EntityMetadataCache.getDataEntityType("fcc_checkout_flow_detail");
        DynamicObject flow = new DynamicObject(dt);
        flow.set("plan", plan.getPkValue());
        flow.set("org", orgId);
        flow.set("flowstatus", CheckoutFlowStatusEnum.unconfirm.getType());//状态：结算-执行状态:未确认
        flow.set("creator", RequestContext.get().getCurrUserId());// 创建人
        flow.set("createtime", new Date());// 创建时间
        flow.set("billstatus","A");// 流程单据状态 保存
        flow.set("tasknum", 0);
        if(CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))){
            Date month = plan.getDate("month");
            flow.set("flowdate",month);
        }else{
            flow.set("flowdate",plan.getDate("startdate"));
        }
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }
}
