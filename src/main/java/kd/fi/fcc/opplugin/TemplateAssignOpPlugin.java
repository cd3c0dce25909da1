/*
 * Rebuilds the task rows of unconfirmed checkout flows for a set of accounting organizations from
 * a checkout template, as an operation plugin that runs inside the operation transaction. The org
 * ids, plan id and template id arrive as operation variables. The plugin loads the template, plan,
 * business systems, default executors, execution-group users and per-organization configuration,
 * then rebuilds each flow's task entry in batches of 100 flows. Each group task gets a business
 * org and book type, and its rows are copied for every other combination. After saving, rows are
 * linked to parent group rows by level through SQL, and predecessor-task records are rebuilt.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.Calendar;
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
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.fi.fcc.business.ext.FccPeriodEndService;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.DelayStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.FccUtil;

/**
 * The constructor loads business systems, and beginOperationTransaction fills typeMap and
 * orgPersonMap before they are read, so the three maps are per-instance state shared by all
 * helper methods.
 */
public class TemplateAssignOpPlugin extends AbstractOperationServicePlugIn {

	/**
	 * Maps a business system type to the entity whose books list the book types of an org, e.g.
	 * bd_accountbookstype to gl_accountbook; types outside these four keys get no book lookup.
	 */
	private Map<String, String> typeMap;
	/**
	 * Business systems with status C keyed by primary key. Row generation reads type and bizapp
	 * from the entry of each template task's business system, so each such system is expected to
	 * be present here.
	 */
	private Map<Object, DynamicObject> bizSystemMap;
	/**
	 * Accounting org id to a map of business system id to default executor user id, filled by
	 * initPersonMap; orgs without a fcc_checkout_user record have no entry, and their rows get no
	 * executor.
	 */
	Map<Long, Map<Long, Long>> orgPersonMap;

	/**
	 * Business systems are read once per plugin instance here, while the other maps start empty.
	 */
	public TemplateAssignOpPlugin() {
		typeMap = new HashMap<>(4);
		bizSystemMap = getBizSystem();
		orgPersonMap = new HashMap<>(16);
	}

	/**
	 * Any missing org, plan or template variable cancels the operation before anything is read or
	 * deleted, so all three are preconditions of the rebuild.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		// Re-put on every call; the same keys overwrite, so repeated calls still leave four
		// entries.
		typeMap.put("bd_accountbookstype", "gl_accountbook");
		typeMap.put("fa_depreuse", "fa_assetbook");
		typeMap.put("ar_policytype", "ar_policy");
		typeMap.put("cal_bd_costaccounttype", "cal_bd_costaccount");

		String orgStr = null;
		String planStr = null;
		String templateStr = null;
		if (operateOption.containsVariable("org")) {
			orgStr = operateOption.getVariableValue("org");
		}
		if (operateOption.containsVariable("plan")) {
			planStr = operateOption.getVariableValue("plan");
		}
		if (operateOption.containsVariable("template")) {
			templateStr = operateOption.getVariableValue("template");
		}
		if (planStr == null || orgStr == null || templateStr == null) {
			e.setCancelOperation(true);
			return;
		}
		Map<String, List<DynamicObject>> batchBizOrgMap = new HashMap<>(16);
		// The org variable is a JSON array of org ids, e.g. [100,200]; with an empty array no
		// configuration is queried and batchBizOrgMap stays empty.
		List<Long> orgList = SerializationUtils.fromJsonString(orgStr, List.class);
		if (!orgList.isEmpty()) {
			batchBizOrgMap = getBatchBizOrg(orgList);
		}
		initPersonMap(orgList);
		long planId = Long.parseLong(planStr);
		long templateId = Long.parseLong(templateStr);
		Map<Object, DynamicObject> templates = BusinessDataServiceHelper
				.loadFromCache(new Object[] { templateId }, "fcc_checkout_template");
		// templateDyn is used without a null check, so the template id must exist.
		DynamicObject templateDyn = templates.get(templateId);
		// 查询模板中所有执行组对应的执行用户
		DynamicObjectCollection taskTempEntry = templateDyn.getDynamicObjectCollection("taskentry");
		// Collects the execution groups referenced by template rows, so their users load in one
		// query instead of once per row.
		List<Object> execuGroupIds = taskTempEntry.stream().filter(item->item.getDynamicObject("checkout_execu_group") != null)
				.map(item->item.getDynamicObject("checkout_execu_group").getPkValue()).collect(Collectors.toList());
		Map<String,DynamicObject> checkoutUsersMap = new HashMap<>(16);
		if(execuGroupIds.size() >0){
			QFilter userQFilter = new QFilter("checkoutexecugroup", "in", execuGroupIds);
			DynamicObject[] checkoutUsers = BusinessDataServiceHelper.load("fcc_checkout_execu_user", "checkoutexecugroup,account_org_entity,accountorg,execu_user_entity,user,mainduty", new QFilter[]{userQFilter});
			// Only the first user record found for each group is kept; later records of the same
			// group are ignored, so which one wins depends on load order.
			for(DynamicObject checkoutUser:checkoutUsers){
				DynamicObject group = checkoutUser.getDynamicObject("checkoutexecugroup");
				if(!checkoutUsersMap.containsKey(group.getPkValue().toString())){
					checkoutUsersMap.put(group.getPkValue().toString(),checkoutUser);
				}
			}
		}

		Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache(new Object[] { planId },
				"fcc_checkout_plan");
		DynamicObject plan = plans.get(planId);
		List<Long> flowIds = new ArrayList<>(orgList.size());
		// 通过计划和组织，查询todoflow的id
		QFilter orgFilter = new QFilter("org", "in", orgList);
		QFilter planFilter = new QFilter("plan", "=", planId);
		QFilter statusFilter = new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.unconfirm.getType());
		QFilter[] filters;
		// The template's checkout type chooses the flow filter: day-end templates rebuild only the
		// plan's flows on its latest flow date, and other templates rebuild every unconfirmed flow
		// of the plan for the given orgs.
		if(CheckoutCycleEnum.DAY_END.getValue().equals(templateDyn.getString("checkouttype"))){
			// 日结：只取最大日期的流程
			QFilter dayFilter = new QFilter("flowdate", "=", FccUtil.getLatestFlowDate(planId));
			filters = new QFilter[]{orgFilter, planFilter,statusFilter,dayFilter};
		}else {
			filters = new QFilter[]{orgFilter, planFilter,statusFilter};
		}

		// Only ids are read here; full flows are loaded later in batches.
		DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.fcc.opplugin.TemplateAssignOpPlugin",
				"fcc_checkout_flow_detail", "id", filters, null);
		// The finally block closes the DataSet even if reading a row fails.
		try {
			for (Row row : ds) {
				flowIds.add(row.getLong("id"));
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		// 取得任务模板表中被禁用的任务
		List<Object> taskIds = templateDyn.getDynamicObjectCollection("taskentry").stream().map(item -> {
			return item.getDynamicObject("task").getPkValue();
		}).collect(Collectors.toList());
		List<Object> disabledTaskIds = QueryServiceHelper.queryPrimaryKeys("fcc_checkout_task",
				new QFilter[] { new QFilter("id", "in", taskIds), new QFilter("enable", "=", false) }, null, -1);

		// Existing task rows of the flows are removed by SQL before rebuilding, so the saved rows
		// replace rather than add to them; e.g. ids 11 and 12 give FID in (11,12).
		if (!flowIds.isEmpty()) {
			// 先删除这些流程已有的任务分录
			String flowIdsStr = flowIds.stream().map(String::valueOf).collect(Collectors.joining(","));
			String deleteSql = "DELETE FROM t_fcc_checkflow_det_entry WHERE FID in (" + flowIdsStr + ")";
			DB.execute(DBRoute.of("fi"), deleteSql);
		}

		// Flows are loaded, rebuilt and saved 100 at a time; with 250 flows the sublists cover
		// 0-100, 100-200 and 200-250.
		int batchSize = 100;
		for (int i = 0; i < flowIds.size(); i += batchSize) {
			List<Long> flowIdArray = flowIds.subList(i, Math.min(i + batchSize, flowIds.size()));
			DynamicObject[] flowDatas = BusinessDataServiceHelper.load(flowIdArray.toArray(),
					MetadataServiceHelper.getDataEntityType("fcc_checkout_flow_detail"));
			for (DynamicObject flow : flowDatas) {
				// Counts non-group rows of this flow, written to the flow's tasknum after all
				// rows, copies included, are built.
				int tasknum = 0;
				DynamicObject org = flow.getDynamicObject("org");
				long orgId = org.getLong("id");
				Map<Long, Long> app2Person = orgPersonMap.get(orgId);
				// Group task id to the group row plus the rows generated after it up to the next
				// level-1 group; these lists drive the copying per business org and book type.
				Map<Long, List<DynamicObject>> pTask2allTasks = new HashMap<>(16);
				// Keyed by org id and type, e.g. 100-bd_accountbookstype, holding every enabled
				// book type found for that org; shared by all groups of this flow and split back
				// on the dash when copying.
				Map<String, Set<Long>> bizOrg2BizbookType = new HashMap<>(1);// 业务组织-业务类型对应的业务账簿类型
				DynamicObjectCollection taskEntry = flow.getDynamicObjectCollection("taskentry");
				// Clearing the loaded entry matches the SQL delete, so the flow is saved with only
				// the rows built below.
				taskEntry.clear();
				int seq = 1;
				// Keyed by source system and business system, e.g. 5-7, holding configured
				// business org to book type sets; every group creates an entry, which stays empty
				// unless configuration rows were found.
				Map<String, Map<Long, Set<Long>>> configMap = new HashMap<>(16);
				// Business org and book type of the current group, inherited by the following
				// child rows until the next group resets them.
				Long pType = null, pBizOrg = null;
				// Starts as an unregistered list, so child rows met before any group can still be
				// added without error.
				List<DynamicObject> flowRows = new ArrayList<>();
				// Template rows are handled in order, so a group row must come before its children
				// for them to inherit its business org and book type.
				for (DynamicObject templateTaskRow : templateDyn.getDynamicObjectCollection("taskentry")) {
					DynamicObject templateTask = templateTaskRow.getDynamicObject("task");
					if (disabledTaskIds.contains(templateTask.getPkValue())) {
						// 如果被禁用就不生成流程中的任务
						continue;
					}
					// todoflow生成数据
					DynamicObject flowTaskRow = taskEntry.addNew();
					flowTaskRow.set("tasknumber", templateTask);
					flowTaskRow.set("eorg", org);
					// The business system's type selects which book branch below applies, and its
					// bizapp number feeds the period end lookup.
					long bizSystemId = templateTask.getLong(FCCField.id_("bizsystem"));
					DynamicObject bizSystem = bizSystemMap.get(bizSystemId);
					DynamicObject bizApp = bizSystem.getDynamicObject("bizapp");
					String bizAppNumber = "";
					if (bizApp != null) {
						bizAppNumber = bizApp.getString("number");
					}
					String typeBiz = bizSystem.getString("type");
					flowTaskRow.set("type", typeBiz);
					flowTaskRow.set("seq", seq++);
					String taskType = templateTask.getString("tasktype");
					int level = templateTask.getInt("level");
					// Task type 1 marks a group row; groups carry no times and -1 day times, while
					// other rows get times according to the plan's method.
					if (!TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
						// Month end: template start and end values are day offsets from the period
						// end date plus seconds within that day, computed by getDate.
						if(CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))){
							Object startDate = templateTaskRow.get("startdate");
							Object endDate = templateTaskRow.getInt("enddate");
							Date date = plan.getDate("month");
							// Cached per thread by org, app and month, so the extension runs once
							// for repeated rows of the same app.
							Date customEndDate = this.getPeriodEndDate(orgId, bizAppNumber, date);
							if (startDate != null) {
								int startDateInt = Integer.parseInt(startDate.toString());
								int startTime = templateTaskRow.getInt("starttime");
								flowTaskRow.set("starttime", getDate(date, startDateInt, startTime, customEndDate));
							}
							if (endDate != null) {
								int endDateInt = Integer.parseInt(endDate.toString());
								int endTime = templateTaskRow.getInt("endtime");
								flowTaskRow.set("endtime", getDate(date, endDateInt, endTime, customEndDate));
							}
						}else if(CheckoutCycleEnum.DAY_END.getValue().equals(plan.getString("method"))){
							// 日结时，模板的开始和结束时间写入startdaytime和enddaytime
							flowTaskRow.set("startdaytime", templateTaskRow.getInt("starttime"));
							flowTaskRow.set("enddaytime", templateTaskRow.getInt("endtime"));
						}

					}else{
						flowTaskRow.set("starttime", null);
						flowTaskRow.set("endtime", null);
						flowTaskRow.set("startdaytime", -1);
						flowTaskRow.set("enddaytime", -1);
					}

					flowTaskRow.set("taskstatus", TaskStatusEnum.NOT_START.getType());
					flowTaskRow.set("isdelay", DelayStatusEnum.NORMAL.getType());
					// Entity to load books from for this type, e.g. gl_accountbook; null for types
					// outside typeMap, which reach only the generic branch.
					String bizBookTypeStr = typeMap.get(typeBiz);
					long srcSys = templateTask.getLong(FCCField.id_("group"));


					// The default executor comes from the org's member list for this business
					// system and may be null when no member is mapped.
					if (app2Person != null) {
						flowTaskRow.set("executor", app2Person.get(bizSystemId));
					}

					// 获取当前任务的执行用户
					DynamicObject group = templateTaskRow.getDynamicObject("checkout_execu_group");
					if(group != null){
						flowTaskRow.set("executiongroup", group);
						String groupId = group.getPkValue().toString();
						DynamicObject checkoutUser = checkoutUsersMap.get(groupId);
						if(checkoutUser != null) {
							String orgIdStr = org.getPkValue().toString();
							DynamicObjectCollection orgs = checkoutUser.getDynamicObjectCollection("account_org_entity");
							// Only the first account org entry whose org pk string equals this
							// flow's org is used.
							Optional<DynamicObject> first = orgs.stream().filter(item -> item.getDynamicObject("accountorg") != null)
									.filter(item -> StringUtils.equals(orgIdStr, item.getDynamicObject("accountorg").getPkValue().toString()))
									.findFirst();
							if (first.isPresent()) {
								DynamicObject orgRowEntity = first.get();
								DynamicObjectCollection execuUserEntity = orgRowEntity.getDynamicObjectCollection("execu_user_entity");
								if(execuUserEntity.size() > 0){
									DynamicObjectCollection planExecutionTors = flowTaskRow.getDynamicObjectCollection("planexecutiontor");
									// 循环执行用户处理当前流程的执行用户
									Optional<DynamicObject> mainObj = execuUserEntity.stream().filter(item -> item.getBoolean("mainduty")).findFirst();
									// Only the first main duty user is added and set as main; the
									// loop below skips every main duty row, since that user is
									// already in the list.
									if(mainObj.isPresent()){
										//主责用户先添加
										DynamicObject mainUser = mainObj.get();
										DynamicObject planExecutionTor = planExecutionTors.addNew();
										planExecutionTor.set("fbasedataid", mainUser.getDynamicObject("user"));
										//设置主责执行人
										flowTaskRow.set("maindutytor",mainUser.getDynamicObject("user"));
									}

									for(DynamicObject execuUserRow:execuUserEntity){
										boolean mainDuty = execuUserRow.getBoolean("mainduty");
										if(mainDuty)
											continue;
										DynamicObject planExecutionTor = planExecutionTors.addNew();
										planExecutionTor.set("fbasedataid", execuUserRow.getDynamicObject("user"));
									}
								}
							}

						}
					}


					// Same format as the getBatchBizOrg keys, e.g. org 100, source system 5 and
					// business system 7 give 100_5_7; the lookup returns null when no
					// configuration exists.
					String configKey = getBizOrgKey(orgId, srcSys, bizSystemId);
					List<DynamicObject> configCollection = batchBizOrgMap.get(configKey);
					// Accounting book branch. A level-1 group row starts a new group: it registers
					// its row list, resets inherited values, and takes its business org and book
					// type from configuration if present, else from the org's enabled books.
					if ("bd_accountbookstype".equals(typeBiz)) {
						// 如果是核算账簿
						if (TaskTypeEnum.TASK_SET.getType().equals(taskType) && level == 1) {
							// 如果这个任务是主流程
							flowRows = new ArrayList<>(16);
							flowRows.add(flowTaskRow);
							pTask2allTasks.put(templateTask.getLong("id"), flowRows);
							pType = null;
							pBizOrg = null;

							String key = srcSys + "-" + bizSystemId;
							Map<Long, Set<Long>> bizOrg2Types = configMap.get(key);
							if (bizOrg2Types == null) {
								bizOrg2Types = new HashMap<>(8);
								configMap.put(key, bizOrg2Types);
							}
							// Configuration wins: its first row sets the group's values, and all
							// rows are gathered into bizOrg2Types for copying later.
							if (configCollection != null && configCollection.size() > 0) {
								// 如果该核算主体和账簿维护了对应的系统配置
								Pair<Long, Long> pair = setFlowTaskValue(configCollection, bizOrg2Types, flowTaskRow);
								pBizOrg = pair.getKey();
								pType = pair.getValue();
								continue;
							}
							// Loads the org's enabled accounting books; a book whose type has
							// accounttype 1 gives the main book type.
							Map<Object, DynamicObject> bizBookTypes = BusinessDataServiceHelper.loadFromCache(
									bizBookTypeStr, "id,bookstype.accounttype", new QFilter[] {
											new QFilter("org", "=", orgId), new QFilter("enable", "=", true) });
							for (Map.Entry<Object, DynamicObject> bizBookTypeEntry : bizBookTypes.entrySet()) {
								DynamicObject book = bizBookTypeEntry.getValue();
								if ("1".equals(book.getDynamicObject("bookstype").getString("accounttype"))) {
									// 这是主账簿
									pType = book.getLong("bookstype_id");
								}

								// Every enabled book type is recorded for later copying, whether
								// main or not.
								bizOrg2BizbookType.compute(orgId + "-" + typeBiz, (k, v) -> {
									if (v == null) {
										v = new HashSet<>(1);
									}
									v.add(book.getLong("bookstype_id"));
									return v;
								});
							}
							// Without a main book, any type from the HashSet is taken, so the
							// choice follows no order.
							if (pType == null) {
								Set<Long> typeList = bizOrg2BizbookType.get(orgId + "-" + typeBiz);
								if (!CollectionUtils.isEmpty(typeList)) {
									pType = typeList.iterator().next();
								}
							}
							// The group row holds the flow's org as business org plus the chosen
							// type; group rows are never counted in tasknum.
							pBizOrg = orgId;
							flowTaskRow.set("ebizorg", org);
							flowTaskRow.set("bizbooktype", pType);
							flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
							continue;
						}
						// Child row: inherits the current group's business org and book type, both
						// null if no group came before it.
						flowTaskRow.set("ebizorg", pBizOrg);
						flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
						flowTaskRow.set("bizbooktype", pType);
						flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
						flowRows.add(flowTaskRow);
						tasknum++;
						continue;
					}

					// Fixed asset branch, same steps as accounting books; the default depreciation
					// use gives the main type, and books are keyed by their own org.
					if ("fa_depreuse".equals(typeBiz)) {
						if (TaskTypeEnum.TASK_SET.getType().equals(taskType) && level == 1) {
							flowRows = new ArrayList<>(16);
							flowRows.add(flowTaskRow);
							pTask2allTasks.put(templateTask.getLong("id"), flowRows);
							pType = null;
							pBizOrg = null;

							String key = srcSys + "-" + bizSystemId;
							Map<Long, Set<Long>> bizOrg2Types = configMap.get(key);
							if (bizOrg2Types == null) {
								bizOrg2Types = new HashMap<>(8);
								configMap.put(key, bizOrg2Types);
							}
							if (configCollection != null && configCollection.size() > 0) {
								// 如果该核算主体和应用场景维护了对应的系统配置
								Pair<Long, Long> pair = setFlowTaskValue(configCollection, bizOrg2Types, flowTaskRow);
								pBizOrg = pair.getKey();
								pType = pair.getValue();
								continue;
							}

							Map<Object, DynamicObject> bizBookTypes = BusinessDataServiceHelper.loadFromCache(
									bizBookTypeStr, "id,org,depreuse.default", new QFilter[] {
											new QFilter("org", "in", orgId), new QFilter("enable", "=", true) });
							for (Map.Entry<Object, DynamicObject> bizBookTypeEntry : bizBookTypes.entrySet()) {
								DynamicObject book = bizBookTypeEntry.getValue();
								if (book.getDynamicObject("depreuse").getBoolean("default")) {
									// 这是主账簿
									pType = book.getLong("depreuse_id");
								}
								bizOrg2BizbookType.compute(book.getLong(FCCField.id_("org")) + "-" + typeBiz,
										(k, v) -> {
											if (v == null) {
												v = new HashSet<>(1);
											}
											v.add(book.getLong("depreuse_id"));
											return v;
										});
							}
							if (pType == null) {
								Set<Long> typeList = bizOrg2BizbookType.get(orgId + "-" + typeBiz);
								if (!CollectionUtils.isEmpty(typeList)) {
									pType = typeList.iterator().next();
								}
							}
							pBizOrg = orgId;

							flowTaskRow.set("ebizorg", org);
							flowTaskRow.set("bizbooktype", pType);
							flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
							continue;
						}
						flowTaskRow.set("ebizorg", pBizOrg);
						flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
						flowTaskRow.set("bizbooktype", pType);
						flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
						flowRows.add(flowTaskRow);
						tasknum++;
						continue;
					}

					// Receivable policy branch; a policy type whose type is master gives the main
					// type, and books are keyed by useorg.
					if ("ar_policytype".equals(typeBiz)) {
						if (TaskTypeEnum.TASK_SET.getType().equals(taskType) && level == 1) {
							flowRows = new ArrayList<>(16);
							flowRows.add(flowTaskRow);
							pTask2allTasks.put(templateTask.getLong("id"), flowRows);
							pType = null;
							pBizOrg = null;

							String key = srcSys + "-" + bizSystemId;
							Map<Long, Set<Long>> bizOrg2Types = configMap.get(key);
							if (bizOrg2Types == null) {
								bizOrg2Types = new HashMap<>(8);
								configMap.put(key, bizOrg2Types);
							}
							if (configCollection != null && configCollection.size() > 0) {
								// 如果该核算主体和账簿维护了对应的系统配置
								Pair<Long, Long> pair = setFlowTaskValue(configCollection, bizOrg2Types, flowTaskRow);
								pBizOrg = pair.getKey();
								pType = pair.getValue();
								continue;
							}

							Map<Object, DynamicObject> bizBookTypes = BusinessDataServiceHelper.loadFromCache(
									bizBookTypeStr, "id,useorg,policytype.type", new QFilter[] {
											new QFilter("useorg", "in", orgId), new QFilter("enable", "=", true) });
							for (Map.Entry<Object, DynamicObject> bizBookTypeEntry : bizBookTypes.entrySet()) {
								DynamicObject book = bizBookTypeEntry.getValue();
								if ("master".equals(book.getDynamicObject("policytype").getString("type"))) {
									// 这是主账套
									pType = book.getLong("policytype_id");
								}
								bizOrg2BizbookType.compute(book.getLong(FCCField.id_("useorg")) + "-" + typeBiz,
										(k, v) -> {
											if (v == null) {
												v = new HashSet<>(1);
											}
											v.add(book.getLong("policytype_id"));
											return v;
										});
							}
							if (pType == null) {
								Set<Long> typeList = bizOrg2BizbookType.get(orgId + "-" + typeBiz);
								if (!CollectionUtils.isEmpty(typeList)) {
									pType = typeList.iterator().next();
								}
							}
							pBizOrg = orgId;

							flowTaskRow.set("ebizorg", org);
							flowTaskRow.set("bizbooktype", pType);
							flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
							continue;
						}
						flowTaskRow.set("ebizorg", pBizOrg);
						flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
						flowTaskRow.set("bizbooktype", pType);
						flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
						flowRows.add(flowTaskRow);
						tasknum++;
						continue;
					}

					// Cost account branch; the book with ismainaccount set gives the main type,
					// and books are keyed by calorg.
					if ("cal_bd_costaccounttype".equals(typeBiz)) {
						if (TaskTypeEnum.TASK_SET.getType().equals(taskType) && level == 1) {
							flowRows = new ArrayList<>(16);
							flowRows.add(flowTaskRow);
							pTask2allTasks.put(templateTask.getLong("id"), flowRows);
							pType = null;
							pBizOrg = null;

							String key = srcSys + "-" + bizSystemId;
							Map<Long, Set<Long>> bizOrg2Types = configMap.get(key);
							if (bizOrg2Types == null) {
								bizOrg2Types = new HashMap<>(8);
								configMap.put(key, bizOrg2Types);
							}
							if (configCollection != null && configCollection.size() > 0) {
								// 如果该核算主体和账簿维护了对应的系统配置
								Pair<Long, Long> pair = setFlowTaskValue(configCollection, bizOrg2Types, flowTaskRow);
								pBizOrg = pair.getKey();
								pType = pair.getValue();
								continue;
							}
							Map<Object, DynamicObject> bizBookTypes = BusinessDataServiceHelper.loadFromCache(
									bizBookTypeStr, "id,calorg,booktype,ismainaccount", new QFilter[] {
											new QFilter("calorg", "in", orgId), new QFilter("enable", "=", true) });
							for (Map.Entry<Object, DynamicObject> bizBookTypeEntry : bizBookTypes.entrySet()) {
								DynamicObject book = bizBookTypeEntry.getValue();
								if (book.getBoolean("ismainaccount")) {
									// 这是主账簿
									pType = book.getLong("booktype_id");
								}
								bizOrg2BizbookType.compute(book.getLong(FCCField.id_("calorg")) + "-" + typeBiz,
										(k, v) -> {
											if (v == null) {
												v = new HashSet<>(1);
											}
											v.add(book.getLong("booktype_id"));
											return v;
										});
							}

							if (pType == null) {
								Set<Long> typeList = bizOrg2BizbookType.get(orgId + "-" + typeBiz);
								if (!CollectionUtils.isEmpty(typeList)) {
									pType = typeList.iterator().next();
								}
							}
							pBizOrg = orgId;

							flowTaskRow.set("ebizorg", org);
							flowTaskRow.set("bizbooktype", pType);
							flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
							continue;
						}
						flowTaskRow.set("ebizorg", pBizOrg);
						flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
						flowTaskRow.set("bizbooktype", pType);
						flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
						flowRows.add(flowTaskRow);
						tasknum++;
						continue;
					}

					// Generic branch for types without books: groups take configuration if any,
					// otherwise only the org as business org, with no book type.
					if (TaskTypeEnum.TASK_SET.getType().equals(taskType) && level == 1) {
						flowRows = new ArrayList<>(16);
						flowRows.add(flowTaskRow);
						pTask2allTasks.put(templateTask.getLong("id"), flowRows);
						pType = null;
						pBizOrg = null;

						String key = srcSys + "-" + bizSystemId;
						Map<Long, Set<Long>> bizOrg2Types = configMap.get(key);
						if (bizOrg2Types == null) {
							bizOrg2Types = new HashMap<>(8);
							configMap.put(key, bizOrg2Types);
						}
						if (configCollection != null && configCollection.size() > 0) {
							// 如果该核算主体和账簿维护了对应的系统配置
							Pair<Long, Long> pair = setFlowTaskValue(configCollection, bizOrg2Types, flowTaskRow);
							pBizOrg = pair.getKey();
							pType = pair.getValue();
							continue;
						}
						pBizOrg = orgId;
						flowTaskRow.set("ebizorg", org);
						continue;
					}
					// Children here inherit only the business org; bizbooktype stays unset.
					flowTaskRow.set("ebizorg", pBizOrg);
					flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
					flowRows.add(flowTaskRow);
					tasknum++;

				}
				// Second pass per group: every row of the group, the group row included, is copied
				// once for each other business org and book type combination, the copies
				// continuing the seq numbering.
				for (Map.Entry<Long, List<DynamicObject>> pTask2AllTaskEntry : pTask2allTasks.entrySet()) {
					List<DynamicObject> rows = pTask2AllTaskEntry.getValue();
					DynamicObject pRow = rows.get(0);
					DynamicObject task = pRow.getDynamicObject("tasknumber");
					long srcSys = task.getLong(FCCField.id_("group"));
					long bizSystemId = task.getLong(FCCField.id_("bizsystem"));
					Map<Long, Set<Long>> bizOrg2Types = configMap.get(srcSys + "-" + bizSystemId);
					// With configuration, combinations come from bizOrg2Types; e.g. rows (200,11),
					// (200,12), (300,11) with a group at (200,11) give copies of each row for
					// (200,12) and (300,11).
					if (!CollectionUtils.isEmpty(bizOrg2Types)) {
						for (Map.Entry<Long, Set<Long>> entry : bizOrg2Types.entrySet()) {
							Long bizOrgId = entry.getKey();
							for (Long typeId : entry.getValue()) {
								for (DynamicObject row : rows) {
									Long rowBizOrgId = row.getLong(FCCField.id_("ebizorg"));
									Long rowBizBookTypeId = row.getLong(FCCField.id_("bizbooktype"));
									// A row already at this combination is not copied again.
									if (bizOrgId.equals(rowBizOrgId) && typeId.equals(rowBizBookTypeId)) {
										continue;
									}
									// A copy keeps task, times, executors, main duty user and
									// execution group of its source row, but takes the new
									// business org and book type.
									DynamicObject flowTaskRow = taskEntry.addNew();
									DynamicObject templateTask = row.getDynamicObject("tasknumber");
									flowTaskRow.set("tasknumber", templateTask);
									flowTaskRow.set("eorg", org);
									flowTaskRow.set("ebizorg", bizOrgId);
									flowTaskRow.set(FCCField.id_("ebizorg"), bizOrgId);
									flowTaskRow.set("type", row.getString("type"));
									flowTaskRow.set("seq", seq++);
									flowTaskRow.set("executor", row.get("executor"));
									flowTaskRow.set("starttime", row.getDate("starttime"));
									flowTaskRow.set("endtime", row.getDate("endtime"));
									flowTaskRow.set("startdaytime", row.get("startdaytime"));
									flowTaskRow.set("enddaytime", row.get("enddaytime"));
									flowTaskRow.set("taskstatus", TaskStatusEnum.NOT_START.getType());
									flowTaskRow.set("isdelay", DelayStatusEnum.NORMAL.getType());
									flowTaskRow.set("bizbooktype", typeId);
									flowTaskRow.set("maindutytor",row.get("maindutytor"));
									//----复制计划执行人----


									MulBasedataDynamicObjectCollection planExecutionTor = (MulBasedataDynamicObjectCollection) row.get("planexecutiontor");
									if(planExecutionTor != null){
										DynamicObjectCollection planExecutionTors = flowTaskRow.getDynamicObjectCollection("planexecutiontor");
										for(DynamicObject dynamicObject : planExecutionTor){
											DynamicObject addNew = planExecutionTors.addNew();
											addNew.set("fbasedataid",dynamicObject.get("fbasedataid"));
										}
										flowTaskRow.set("planexecutiontor",planExecutionTors);
									}
									flowTaskRow.set("executiongroup", row.get("executiongroup"));
									//----复制计划执行人完成----
									flowTaskRow.set(FCCField.id_("bizbooktype"), typeId);
									// Copies of group rows are not counted.
									if (!templateTask.getString("tasktype").equals(TaskTypeEnum.TASK_SET.getType())) {
										tasknum++;
									}
								}
							}

						}
					} else {
						// Without configuration, combinations come from the books found in this
						// flow, split from keys such as 100-bd_accountbookstype into org 100 and
						// the type; only rows of that type are copied.
						for (Map.Entry<String, Set<Long>> bizOrg2BizbookTypeEntry : bizOrg2BizbookType.entrySet()) {
							String key = bizOrg2BizbookTypeEntry.getKey();
							String[] keys = key.split("-");
							long bizOrgId = Long.parseLong(keys[0]);
							String bizType = keys[1];
							Set<Long> bizBookTypes = bizOrg2BizbookTypeEntry.getValue();
							for (Long bizBookType : bizBookTypes) {
								for (DynamicObject row : rows) {
									if (!row.getString("type").equals(bizType)) {
										continue;
									}
									// Skips a row whose eorg and book type already equal this
									// combination.
									if (bizOrgId == row.getLong(FCCField.id_("eorg"))
											&& bizBookType.equals(row.getLong(FCCField.id_("bizbooktype")))) {
										continue;
									}
									DynamicObject flowTaskRow = taskEntry.addNew();
									DynamicObject templateTask = row.getDynamicObject("tasknumber");
									flowTaskRow.set("tasknumber", templateTask);
									flowTaskRow.set("eorg", org);
									flowTaskRow.set("ebizorg", bizOrgId);
									flowTaskRow.set("type", row.getString("type"));
									flowTaskRow.set("seq", seq++);
									flowTaskRow.set("executor", row.get("executor"));
									flowTaskRow.set("starttime", row.getDate("starttime"));
									flowTaskRow.set("endtime", row.getDate("endtime"));
									flowTaskRow.set("startdaytime", row.get("startdaytime"));
									flowTaskRow.set("enddaytime", row.get("enddaytime"));
									flowTaskRow.set("taskstatus", TaskStatusEnum.NOT_START.getType());
									flowTaskRow.set("isdelay", DelayStatusEnum.NORMAL.getType());
									flowTaskRow.set("bizbooktype", bizBookType);
									flowTaskRow.set("maindutytor",row.get("maindutytor"));

									//----复制计划执行人----
									MulBasedataDynamicObjectCollection planExecutionTor = (MulBasedataDynamicObjectCollection) row.get("planexecutiontor");
									if(planExecutionTor != null){
										DynamicObjectCollection planExecutionTors = flowTaskRow.getDynamicObjectCollection("planexecutiontor");
										for(DynamicObject dynamicObject : planExecutionTor){
											DynamicObject addNew = planExecutionTors.addNew();
											addNew.set("fbasedataid",dynamicObject.get("fbasedataid"));
										}
										flowTaskRow.set("planexecutiontor",planExecutionTors);
									}
									flowTaskRow.set("executiongroup", row.get("executiongroup"));
									//----复制计划执行人完成----

									flowTaskRow.set(FCCField.id_("bizbooktype"), bizBookType);
									if (!templateTask.getString("tasktype").equals(TaskTypeEnum.TASK_SET.getType())) {
										tasknum++;
									}
								}
							}
						}
					}

				}
				// Total of non-group rows: children plus their counted copies.
				flow.set("tasknum", tasknum);
			}
			// Saves this batch, which assigns the entry ids read by the parent linking below.
			SaveServiceHelper.save(flowDatas);

			// Reloads every collected flow id, not only this batch, to read the saved entry ids.
			DynamicObject[] savedFlows = BusinessDataServiceHelper.load(flowIds.toArray(),
					MetadataServiceHelper.getDataEntityType("fcc_checkout_flow_detail"));
			List<Object[]> params = new ArrayList<>(savedFlows.length);
			for (DynamicObject flow : savedFlows) {
				DynamicObjectCollection taskEntry = flow.getDynamicObjectCollection("taskentry");
				// Level to entry id of the latest group row seen at that level; a row's parent is
				// the latest group one level up. E.g. a level-1 group A, a level-2 group B, then a
				// level-3 task gets pid B and a later level-2 task gets pid A.
				Map<Integer, Long> level2pid = new HashMap<>(16);
				for (DynamicObject flowTaskRow : taskEntry) {
					DynamicObject task = flowTaskRow.getDynamicObject("tasknumber");
					String taskType = task.getString("tasktype");
					int level = task.getInt("level");
					// A level-1 group gets no parent; when no group exists at the level above, pid
					// is null.
					if (TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
						level2pid.put(level, flowTaskRow.getLong("id"));
						if (level != 1) {
							level--;
							flowTaskRow.set("pid", level2pid.get(level));
						}
					} else {
						level--;
						flowTaskRow.set("pid", level2pid.get(level));
					}
					// Each row yields a parent id and entry id pair for the update below.
					params.add(new Object[] { flowTaskRow.getLong("pid"), flowTaskRow.getPkValue() });

				}
			}
			// Parent links are written by SQL in chunks of 1000; e.g. 2500 pairs run as 1000, 1000
			// and 500.
			int updateBatchSize = 1000;
			for (int j = 0; j < params.size(); j += updateBatchSize) {
				List<Object[]> batch = params.subList(j, Math.min(j + updateBatchSize, params.size()));
				DB.executeBatch(DBRoute.of("fi"),
						"update t_fcc_checkflow_det_entry set fparententryid=? where fentryid=?", batch);
			}

			// 收集模板中每个任务的前置任务
			Map<Long, Map<Long, List<DynamicObject>>> org2taskIds2row = new HashMap<>(16);
			Map<Long,List<Long>> taskId2PreTaskIds = new HashMap<>(16);
			// Maps each template task id to its predecessor task ids; tasks without predecessors
			// get no entry.
			for (DynamicObject taskRow : templateDyn.getDynamicObjectCollection("taskentry")) {
				long taskId = taskRow.getLong(FCCField.id_("task"));
				for (DynamicObject preTask : taskRow.getDynamicObjectCollection("pretasks")) {
					taskId2PreTaskIds.compute(taskId,(k, v)->{
						if(v == null){
							v = new ArrayList<>(8);
						}
						v.add(preTask.getLong("fbasedataid_id"));
						return v;
					});
				}
			}
			List<Long> deletePretaskFlowIds = new ArrayList<>(16);
			// 构造组织下任务与流程任务行的map
			for (DynamicObject flowData : savedFlows) {
				deletePretaskFlowIds.add(flowData.getLong("id"));
				Map<Long, List<DynamicObject>> taskId2Rows = new HashMap<>(8);
				org2taskIds2row.put(flowData.getLong(FCCField.id_("org")), taskId2Rows);
				for (DynamicObject taskRow : flowData.getDynamicObjectCollection("taskentry")) {
					taskId2Rows.compute(taskRow.getLong(FCCField.id_("tasknumber")), (k, v) -> {
						if (v == null) {
							v = new ArrayList<>(8);
						}
						v.add(taskRow);
						return v;
					});
				}
			}
			List<DynamicObject> savePreTasks = new ArrayList<>(16);
			for (DynamicObject flowData : savedFlows) {
				long orgId = flowData.getLong(FCCField.id_("org"));
				Map<Long, List<DynamicObject>> task2Rows = org2taskIds2row.get(orgId);
				// 查询每个task的前置任务，并且构建需要保存的数据
				for (DynamicObject flowTaskRow : flowData.getDynamicObjectCollection("taskentry")) {
					long taskId = flowTaskRow.getLong(FCCField.id_("tasknumber"));
					List<Long> preTaskIds = taskId2PreTaskIds.get(taskId);
					if (CollectionUtils.isEmpty(preTaskIds)) {
						continue;
					}

					DynamicObject preTask = new DynamicObject(MetadataServiceHelper.getDataEntityType("fcc_checkout_pretasks"));
					preTask.set("flowid",flowData.getLong("id"));
					preTask.set("taskrowid",flowTaskRow.getLong("id"));
					DynamicObjectCollection entryentity = preTask.getDynamicObjectCollection("entryentity");
					for (Long preTaskId : preTaskIds) {
						List<DynamicObject> rows = task2Rows.get(preTaskId);
						// Numbering restarts at 1 for each predecessor task.
						int seq = 1;
						// A predecessor task with no rows in this flow, such as a disabled one,
						// adds no entries, yet the record is still saved.
						if (rows != null) {
							for (DynamicObject row : rows) {
								DynamicObject entryRow = entryentity.addNew();
								entryRow.set("seq", seq++);
								entryRow.set("tasknumber", preTaskId);
								entryRow.set("ebizorg", row.getLong(FCCField.id_("ebizorg")));
								entryRow.set("type", row.getString("type"));
								entryRow.set("bizbooktype", row.getLong(FCCField.id_("bizbooktype")));
								entryRow.set("starttime", row.getDate("starttime"));
								entryRow.set("endtime", row.getDate("endtime"));
								entryRow.set("startdaytime", row.get("startdaytime"));
								entryRow.set("enddaytime", row.get("enddaytime"));
								entryRow.set("othertaskid", row.getLong("id"));
							}
						}
					}
					savePreTasks.add(preTask);
				}
			}
			// Existing pretasks records of these flows are deleted before the new ones are
			// saved.
			if(!deletePretaskFlowIds.isEmpty()){
				DeleteServiceHelper.delete("fcc_checkout_pretasks", new QFilter[]{new QFilter("flowid", "in", deletePretaskFlowIds)});
			}
			if(!savePreTasks.isEmpty()){
				SaveServiceHelper.save(savePreTasks.toArray(new DynamicObject[0]));
			}
		}

	}

	/**
	 * Applies configuration to a group row: the first config row's business org and book type go
	 * on the row and are returned, and each row's type joins bizOrg2Types under its business org.
	 * E.g. (200,11), (200,12), (300,11) return (200,11) and leave {200:{11,12}, 300:{11}}. An
	 * empty list leaves both values null.
	 */
	public Pair<Long, Long> setFlowTaskValue(List<DynamicObject> configCollection, Map<Long, Set<Long>> bizOrg2Types,
			DynamicObject flowTaskRow) {
		Long pBizOrg = null, pType = null;
		for (DynamicObject configRow : configCollection) {
			long bizOrgId = configRow.getLong("entryentity.bizorg");
			long typeId = configRow.getLong("entryentity.bizbooktype");
			if (pBizOrg == null) {
				pBizOrg = bizOrgId;
				pType = typeId;
			}
			bizOrg2Types.compute(bizOrgId, (k, v) -> {
				if (v == null) {
					v = new HashSet<>(2);
				}
				v.add(typeId);
				return v;
			});
		}
		flowTaskRow.set("ebizorg", pBizOrg);
		flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
		flowTaskRow.set("bizbooktype", pType);
		flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
		return new Pair<>(pBizOrg, pType);
	}

	/**
	 * Asks the FCC_PERIODEND_GETDATE extension for the business period end date, takes the first
	 * date returned or null if none, and caches the answer in ThreadCache under a key joining org,
	 * app number and month date.
	 */
	private Date getPeriodEndDate(Long orgId, String appNumber, Date monthStartDate) {
		return (Date) ThreadCache.get("PeriodEndDataCache" + orgId + appNumber + monthStartDate, () -> {
			Date periodEndDate = null;
			PluginProxy<FccPeriodEndService> pluginProxy = PluginProxy.create(FccPeriodEndService.class,
					"FCC_PERIODEND_GETDATE");
			List<Date> periodEndDateList = pluginProxy
					.callReplace(proxyTarget -> proxyTarget.getPeriodEndDate(orgId, appNumber, monthStartDate));
			if (periodEndDateList.size() != 0) {
				periodEndDate = periodEndDateList.get(0);
			}
			return periodEndDate;
		});
	}

	/**
	 * 批量获取系统配置的业务组织和业务账簿类型
	 */
	private Map<String, List<DynamicObject>> getBatchBizOrg(List<Long> accountOrgIds) {
		// Groups configuration rows by org_sourcesys_bizapp, e.g. 100_5_7; entry fields are
		// selected, so one configuration can yield several rows, one per entry line.
		Map<String, List<DynamicObject>> batchBizOrg = new HashMap<>(16);
		QFilter accountOrgFilter = new QFilter("org", "in", accountOrgIds);
		DynamicObjectCollection configList = QueryServiceHelper
				.query("fcc_accountorg_config",
						"sourcesys,bizapp,org,entryentity,"
								+ "entryentity.bizorg,entryentity.type,entryentity.bizbooktype,entryentity.typeother",
						new QFilter[] { accountOrgFilter });
		for (DynamicObject config : configList) {
			String accountOrgId = config.getString("org");
			String sourceSys = config.getString("sourcesys");
			String bizApp = config.getString("bizapp");
			// Must match the getBizOrgKey format, since row generation finds these lists through
			// that key.
			String key = accountOrgId + "_" + sourceSys + "_" + bizApp;
			if (batchBizOrg.containsKey(key)) {
				batchBizOrg.get(key).add(config);
			} else {
				List<DynamicObject> configs = new ArrayList<>(8);
				configs.add(config);
				batchBizOrg.put(key, configs);
			}
		}
		return batchBizOrg;
	}

	/**
	 * Builds the configuration lookup key, e.g. 100, 5 and 7 give 100_5_7.
	 */
	private String getBizOrgKey(long accountOrgId, Long sourceSys, Long bizApp) {
		return accountOrgId + "_" + sourceSys + "_" + bizApp;
	}

	/**
	 * All business systems with status C, read from cache and keyed by primary key.
	 */
	private Map<Object, DynamicObject> getBizSystem() {
		return BusinessDataServiceHelper.loadFromCache("fcc_bizsystem",
				new QFilter[] { new QFilter("status", "=", "C") });
	}

	/**
	 * Starts from the custom period end when given, else from the last day of date's month, then
	 * adds day days and time seconds. E.g. no custom end, a 30-day month, day 2 and time 3600 give
	 * the 2nd of the next month at one hour past date's time of day; a negative day moves back
	 * before the end.
	 */
	private Date getDate(Date date, int day, int time, Date customEndDate) {
		Calendar calendar = Calendar.getInstance();
		// 如果没获取到业务结束日，取自然结束日作为起始日
		if (customEndDate != null) {
			calendar.setTime(customEndDate);
		} else {
			calendar.setTime(date);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		calendar.add(Calendar.DAY_OF_MONTH, day);
		calendar.add(Calendar.SECOND, time);
		return calendar.getTime();
	}

	/**
	 * Fills orgPersonMap from the orgs' fcc_checkout_user records: each member row maps its
	 * business system id to a member id, and a later row for the same business system replaces an
	 * earlier one.
	 */
	private void initPersonMap(List<Long> orgIds) {
		Map<Object, DynamicObject> orgPersons = BusinessDataServiceHelper.loadFromCache("fcc_checkout_user",
				"org,fcc_checkout_members,fcc_checkout_members.businesssystem,fcc_checkout_members.member",
				new QFilter[] { new QFilter("org", "in", orgIds) });
		for (Map.Entry<Object, DynamicObject> orgPerson : orgPersons.entrySet()) {
			DynamicObject orgPersonDyn = orgPerson.getValue();
			Map<Long, Long> app2Person = new HashMap<>(16);
			orgPersonMap.put(orgPersonDyn.getLong(FCCField.id_("org")), app2Person);
			for (DynamicObject row : orgPersonDyn.getDynamicObjectCollection("fcc_checkout_members")) {
				app2Person.put(row.getLong("businesssystem_id"), row.getLong("member_id"));
			}
		}
	}

}
