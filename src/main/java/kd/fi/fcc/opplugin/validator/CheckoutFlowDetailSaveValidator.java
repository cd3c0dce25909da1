/*
 * Checks a checkout flow's task rows before save, adding messages to the flow rather than
 * throwing. Rows with pid 0 are task sets that group child rows. Only child rows have their end
 * times indexed, their predecessor links loaded from fcc_checkout_pretasks, and their dependency
 * graph checked for cycles. The plan's method decides whether times are read as Dates (month-end)
 * or as ints from the day-time fields. That same choice drives the required-time checks, the
 * start/end order checks and the predecessor comparisons. A final pass counts rows that share a
 * task, business org, book type and type, and reports the duplicates.
 */
package kd.fi.fcc.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.HasCycleUtils;

/**
 * Description: 结账任务校验
 */
public class CheckoutFlowDetailSaveValidator extends AbstractValidator {

    /**
     * 结账任务
     */
    private static final String TASK_NUMBER = "tasknumber";
    /**
     * 财务组织
     */
    private static final String EORG = "eorg";
    /**
     * 业务组织
     */
    private static final String EBIZORG = "ebizorg";
    /**
     * 业务账簿类型
     */
    private static final String BIZBOOKTYPE = "bizbooktype";
    /**
     * 业务系统
     */
    private static final String BIZ_SYS = "bizsystem";

    /**
     * 执行人
     */
    private static final String EXECUTOR = "executor";
    /**
     * 开始时间
     */
    private static final String START_DATE = "starttime";
    /**
     * 结束时间
     */
    private static final String END_DATE = "endtime";

    /**
     * 开始时间
     */
    private static final String START_DAYTIME = "startdaytime";
    /**
     * 结束时间
     */
    private static final String END_DAYTIME = "enddaytime";
    /**
     * 前置任务
     */
    private static final String PRE_TASKS = "pretasks";
    /**
     * 类型
     */
    private static final String TYPE = "type";

    /**
     * Runs the row checks in order for each flow: required fields and task-set children,
     * executors, planned times, predecessor timing, cycles, then duplicates.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        flows:
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject flow = dataEntity.getDataEntity();
            DynamicObjectCollection taskentry = flow.getDynamicObjectCollection("taskentry");
            // A flow without task rows has nothing to check and is skipped, and the next data
            // entity is still validated.
            if (taskentry.isEmpty()) {
                continue;
            }
            // 计划 月结、日结
            String method = flow.getDynamicObject("plan").getString("method");
            // 任务id与结束日期
            Map<Long, Object> endDateMap = new HashMap<>(taskentry.size());
            // taskIdMap is used only for membership: a predecessor id that is missing here is not
            // a child row of this flow.
            Map<Long, DynamicObject> taskIdMap = new HashMap<>(taskentry.size());
            // serviceMap collects, for each child task id, the ids of its accepted predecessors;
            // it is the graph handed to the cycle check.
            Map<Long, List<Long>> serviceMap = new HashMap<>(taskentry.size());
            List taskIdList = new ArrayList();
            Iterator<DynamicObject> taskIterator = taskentry.iterator();
            while (taskIterator.hasNext()) {
                DynamicObject task = taskIterator.next();
                long pid = task.getLong("pid");
                // Task sets are left out of the maps and the id list, so they never appear as
                // predecessors or in the cycle graph.
                if (pid == 0L) {
                    continue;
                }
                long id = task.getLong("id");
                taskIdList.add(id);
                // Month-end plans store a Date for each task and other plans store an int from
                // enddaytime. The predecessor check later casts back using the same method test,
                // so the two branches must stay in step.
                if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                    endDateMap.put(id, task.getDate(END_DATE));
                } else {
                    endDateMap.put(id, task.getInt(END_DAYTIME));
                }
                taskIdMap.put(id, task);
            }
            // 前置任务
            QFilter qFilter = new QFilter("flowid", "=", flow.getPkValue());
            // One query loads only the predecessor records of this flow that belong to its child
            // rows.
            qFilter.and("taskrowid", "in", taskIdList);
            DynamicObject[] preTaskRecords = BusinessDataServiceHelper.load("fcc_checkout_pretasks", "flowid,taskrowid,entryentity.tasknumber,entryentity.othertaskid", new QFilter[]{qFilter});
            // Records are grouped by the row id they describe; the loop later reads only the first
            // record of each group.
            Map<Long, List<DynamicObject>> preTaskMap = Arrays.stream(preTaskRecords).collect(Collectors.groupingBy(obj -> (Long) obj.get("taskrowid")));
            // Every row is grouped by pid, so a task set can find its children under its own id.
            Map<Long, List<DynamicObject>> groupPidMap = taskentry.stream().collect(Collectors.groupingBy(task -> task.getLong("pid")));
            for (int i = 0; i < taskentry.size(); i++) {
                DynamicObject task = taskentry.get(i);
                long id = task.getLong("id");
                // The task, financial org and business org must all be present; see
                // validateRequired. A row without them is reported and ends this flow's checks.
                boolean filled = validateRequired(dataEntity, task);
                if (!filled) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写第“%1$s”行的结账任务、财务组织和业务组织。",
                            "CheckoutFlowDetailSaveValidator_0", "fi-fcc-opplugin", new Object[0]), i + 1));
                    continue flows;
                }
                long pid = task.getLong("pid");
                // A task set is reported when no row names it as parent; the checks below still
                // run for it.
                if (pid == 0L) {
                    // 校验任务集没有子任务
                    List<DynamicObject> subTasks = groupPidMap.get(task.getLong("id"));
                    if (subTasks == null || subTasks.size() == 0) {
                        String format = String.format(ResManager.loadKDString("任务集“%1$s”没有子任务，请检查修改。",
                                "CheckoutFlowDetailSaveValidator_7", "fi-fcc-opplugin", new Object[0]),
                                task.getDynamicObject(TASK_NUMBER).getString("name"));
                        this.addErrorMessage(dataEntity, format);
                    }
                }
                // 结账任务
                DynamicObject checkoutTask = task.getDynamicObject(TASK_NUMBER);
                // Rows without a task skip every remaining check, including the predecessor check.
                if (checkoutTask == null) {
                    continue;
                }
                // Task sets need no planned executor. For other tasks, an empty executor list
                // reports the 1-based row number i + 1 and stops further checks on that row.
                if (!TaskTypeEnum.TASK_SET.getType().equals(checkoutTask.getString("tasktype"))) {
                    DynamicObjectCollection planExecutionTor = task.getDynamicObjectCollection("planexecutiontor");
                    if (planExecutionTor.size() == 0) {
                        String format = String.format(ResManager.loadKDString("请填写第“%1$s”行，结账任务“%2$s”的计划执行人。",
                                "CheckoutFlowDetailSaveValidator_9", "fi-fcc-opplugin", new Object[0]), i + 1, task.getDynamicObject(TASK_NUMBER).getString("name"));
                        this.addErrorMessage(dataEntity, format);
                        continue;
                    }
                }
                // Only non-set tasks get time checks. A missing start or end reports one message
                // and skips the order and predecessor checks for the row.
                if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                    Date starttime = task.getDate(START_DATE);
                    Date endtime = task.getDate(END_DATE);
                    if (!TaskTypeEnum.TASK_SET.getType().equals(checkoutTask.getString("tasktype"))) {
                        if (starttime == null) {
                            String format = String.format(ResManager.loadKDString("结账任务“%1$s”的计划开始时间不可为空。",
                                    "CheckoutFlowDetailSaveValidator_5", "fi-fcc-opplugin", new Object[0]),
                                    task.getDynamicObject(TASK_NUMBER).getString("name"));
                            this.addErrorMessage(dataEntity, format);
                            continue;
                        }
                        if (endtime == null) {
                            String format = String.format(ResManager.loadKDString("结账任务“%1$s”的计划结束时间不可为空。",
                                    "CheckoutFlowDetailSaveValidator_6", "fi-fcc-opplugin", new Object[0]),
                                    task.getDynamicObject(TASK_NUMBER).getString("name"));
                            this.addErrorMessage(dataEntity, format);
                            continue;
                        }
                        validateTime(dataEntity, starttime, endtime, task);
                    }
                } else {
                    int starttime = task.getInt(START_DAYTIME);
                    int endtime = task.getInt(END_DAYTIME);
                    if (!TaskTypeEnum.TASK_SET.getType().equals(checkoutTask.getString("tasktype"))) {
                        // For day-based plans a negative value counts as empty, and zero is
                        // accepted as a valid time.
                        if (starttime < 0) {
                            String format = String.format(ResManager.loadKDString("结账任务“%1$s”的计划开始时间不可为空。",
                                    "CheckoutFlowDetailSaveValidator_5", "fi-fcc-opplugin", new Object[0]),
                                    task.getDynamicObject(TASK_NUMBER).getString("name"));
                            this.addErrorMessage(dataEntity, format);
                            continue;
                        }
                        if (endtime < 0) {
                            String format = String.format(ResManager.loadKDString("结账任务“%1$s”的计划结束时间不可为空。",
                                    "CheckoutFlowDetailSaveValidator_6", "fi-fcc-opplugin", new Object[0]),
                                    task.getDynamicObject(TASK_NUMBER).getString("name"));
                            this.addErrorMessage(dataEntity, format);
                            continue;
                        }
                        validateSecond(dataEntity, starttime, endtime, task);
                    }
                }
                // Task sets and rows with no stored predecessors end here, because preTaskMap is
                // keyed only by child row ids.
                List<DynamicObject> preTaskList = preTaskMap.get(task.getLong("id"));
                if (preTaskList == null || preTaskList.isEmpty()) {
                    continue;
                }
                List<Long> preTaskIds = new ArrayList<>(preTaskList.size());
                // Only the first loaded record is read; its entry rows list the predecessors.
                DynamicObject preTask = preTaskList.get(0);
                DynamicObjectCollection pretasks = preTask.getDynamicObjectCollection("entryentity");
                if (pretasks == null || pretasks.size() == 0) {
                    continue;
                }
                Iterator<DynamicObject> iterator = pretasks.iterator();
                while (iterator.hasNext()) {
                    DynamicObject preTaskEntry = iterator.next();
                    long preTaskId = preTaskEntry.getLong("othertaskid");
                    Object preTaskRow = taskIdMap.get(preTaskId);
                    // A predecessor that is not a child row of this flow is removed from the
                    // loaded collection and left out of serviceMap.
                    if (preTaskRow == null) {
                        iterator.remove();
                        continue;
                    }
                    String name = preTaskEntry.getDynamicObject("tasknumber").getString("name");
                    if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                        Date starttime = task.getDate(START_DATE);
                        Date preTaskEndDate = (Date) endDateMap.get(preTaskId);
                        // A null on either side skips the comparison. Equal times pass; only a
                        // start strictly before the predecessor's end is reported, for example a
                        // 09:00 start after a predecessor ending at 10:00.
                        if (starttime != null && preTaskEndDate != null && starttime.getTime() < preTaskEndDate.getTime()) {
                            // 校验当前任务的开始时间大于等于前置任务的结束时间
                            this.validatePreTaskEndTime(dataEntity, task, name);
                        }
                    } else {
                        int starttime = task.getInt(START_DAYTIME);
                        // This unboxes the Integer stored from enddaytime. For example, a start of
                        // 3 against a predecessor ending at 5 is reported, while 5 against 5
                        // passes.
                        int preTaskEndDate = (int) endDateMap.get(preTaskId);
                        if (starttime < preTaskEndDate) {
                            // 校验当前任务的开始时间大于等于前置任务的结束时间
                            this.validatePreTaskEndTime(dataEntity, task, name);
                        }
                    }
                    // The predecessor is still recorded for the cycle check even when its timing
                    // was reported.
                    preTaskIds.add(preTaskId);
                }
                if (preTaskIds.size() > 0) {
                    serviceMap.put(id, preTaskIds);
                }
            }
            if (serviceMap.size() > 0) {
                // 判断是否存在循环依赖
                for (DynamicObject task : taskentry) {
                    long id = task.getLong("id");
                    long pid = task.getLong("pid");
                    if(pid == 0L){
                        continue;
                    }
                    // Each child task is passed to HasCycleUtils.hasCycle with the full
                    // predecessor graph, and each one reported gets its own message.
                    boolean cycle = HasCycleUtils.hasCycle(id, serviceMap);
                    if (cycle) {
                        String format = String.format(ResManager.loadKDString("结账任务“%1$s”任务存在循环依赖，请检查修改。",
                                "CheckoutFlowDetailSaveValidator_4", "fi-fcc-opplugin", new Object[0]), task.getDynamicObject("tasknumber").getString("name"));
                        this.addErrorMessage(dataEntity, format);
                    }
                }
            }

            // 校验业务组织、结账任务重复的问题
            Map<String, Long> keyCountMap = new HashMap<>();
            // Every row, task sets included, is counted under a key of task id, business org id,
            // book type id and type, for example "101-202-0- ".
            for (DynamicObject task : taskentry) {
                long taskId = task.getLong(FCCField.id_(TASK_NUMBER));
                long eBizOrgId = task.getLong(FCCField.id_(EBIZORG));
                String type = task.getString(TYPE);
                DynamicObject bizBookType = task.getDynamicObject(BIZBOOKTYPE);
                // An empty type becomes a single space so that split("-") still yields four parts;
                // a trailing empty part would be dropped and split[3] would not exist.
                if (StringUtils.isEmpty(type)) {
                    type = " ";
                }
                // A missing book type counts as id 0, which later means no book type name is
                // looked up.
                long bizBookTypeId = 0;
                if (bizBookType != null) {
                    bizBookTypeId = bizBookType.getLong("id");
                }
                String key = taskId + "-" + eBizOrgId + "-" + bizBookTypeId + "-" + type;
                if (keyCountMap.containsKey(key)) {
                    keyCountMap.put(key, keyCountMap.get(key) + 1);
                } else {
                    keyCountMap.put(key, 1L);
                }
            }
            for (Map.Entry<String, Long> entry : keyCountMap.entrySet()) {
                String key = entry.getKey();
                Long value = entry.getValue();
                if (value > 1) {
                    String[] split = key.split("-");
                    // The key is taken apart again by position: split[0] is the task id, split[1]
                    // the business org id, split[2] the book type id and split[3] the type.
                    DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(split[0]), "fcc_checkout_task");
                    DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(split[1]), "bos_org");
                    // 业务系统
                    String type = split[3];
                    // 业务账簿类型
                    String bizTypeId = split[2];
                    String bizTypeName = "";
                    if (StringUtils.isNotEmpty(type) && StringUtils.isNotEmpty(bizTypeId) && Long.parseLong(bizTypeId) != 0L) {
                        // The type part serves as the entity name from which the book type is
                        // loaded.
                        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(bizTypeId), type);
                        bizTypeName = bizType.getString("name");
                    }
                    String format = String.format(ResManager.loadKDString("业务组织“%1$s”类型“%2$s”的“%3$s”任务重复，请检查修改。",
                            "CheckoutFlowDetailSaveValidator_1", "fi-fcc-opplugin", new Object[0]), org.getString("name"), bizTypeName, task.getString("name"));
                    // Duplicates are reported with addMessage, unlike the other checks here, which
                    // use addErrorMessage.
                    this.addMessage(dataEntity, format);
                }

            }

        }
    }

    /**
     * Returns false when the task, the financial org or the business org is null; it adds no
     * message itself.
     */
    private boolean validateRequired(ExtendedDataEntity dataEntity, DynamicObject task) {
        boolean filled = true;

        DynamicObject taskNumber = task.getDynamicObject(TASK_NUMBER);
        DynamicObject eorg = task.getDynamicObject(EORG);
        DynamicObject eBizOrg = task.getDynamicObject(EBIZORG);
        if (taskNumber == null) {
            filled = false;
        }
        if (eorg == null) {
            filled = false;
        }

        if (eBizOrg == null) {
            filled = false;
        }
        return filled;
    }

    /**
     * @description: 提示当前任务的计划开始时间应晚于前置任务的计划结束时间
     */
    private void validatePreTaskEndTime(ExtendedDataEntity dataEntity, DynamicObject task, String name) {
        // The message names the current task and the predecessor name passed by the caller.
        String format = String.format(ResManager.loadKDString("结账任务“%1$s”的计划开始时间应晚于前置任务“%2$s”的计划结束时间，请检查修改。",
                "CheckoutFlowDetailSaveValidator_3", "fi-fcc-opplugin", new Object[0]),
                task.getDynamicObject(TASK_NUMBER).getString("name"),
                name);
        this.addErrorMessage(dataEntity, format);
    }

    /**
     * @description: 校验日结时间
     */
    private void validateSecond(ExtendedDataEntity dataEntity, int starttime, int endtime, DynamicObject task) {
        // Equal start and end pass; only a start after the end is reported, for example 8 to 6.
        if (starttime > endtime) {
            String format = String.format(ResManager.loadKDString("结账任务“%1$s”的计划开始时间应早于计划结束时间，请检查修改。",
                    "CheckoutFlowDetailSaveValidator_2", "fi-fcc-opplugin", new Object[0]),
                    task.getDynamicObject(TASK_NUMBER).getString("name"));
            this.addErrorMessage(dataEntity, format);
        }
    }

    /**
     * @description: 校验开始时间小于结束时间
     */
    public void validateTime(ExtendedDataEntity dataEntity, Date startTime, Date endTime, DynamicObject task) {
        // Compares epoch milliseconds, so identical times pass and only a start strictly later
        // than the end is reported.
        if (startTime.getTime() > endTime.getTime()) {
            String format = String.format(ResManager.loadKDString("结账任务“%1$s”的计划结束时间应晚于计划开始时间，请检查修改。",
                    "CheckoutFlowDetailSaveValidator_8", "fi-fcc-opplugin", new Object[0]),
                    task.getDynamicObject(TASK_NUMBER).getString("name"));
            this.addErrorMessage(dataEntity, format);
        }
    }

}
