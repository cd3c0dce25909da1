/*
 * Drives the checkout plan through save, copy, release and close. base() seeds view 21 with leaf
 * orgs 11 and 12, and task set 10 with tasks 12 and 13. sourceFlow() seeds a flow for org 11 in
 * plan 40. Method '1' marks a month-end plan with a month, and '2' a day-end plan with a date
 * range. Each test builds rows by SQL, runs one operation and checks the flows, task rows,
 * executors, predecessors, statuses and the option variables or messages left behind; rowsByTask
 * indexes a plan's rows by task for those checks.
 */
package kd.fi.fcc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.thread.ThreadService;
import kd.fi.fcc.FccTestCase;

class CheckoutPlanTest extends FccTestCase {

    /** Users 1 (admin), 2, 3; orgs 11, 12, 13; view 21 with leaf orgs 11 and 12; tasks 10 (set), 12, 13 in it. */
    private static void base() {
        // Org 13 exists but has no structure row in view 21, so plans on this view treat it as
        // outside the view, while 12 is a leaf in it.
        sql("INSERT INTO t_sec_user (fid, fnumber, fname, fisadmin) VALUES (1, 'admin', '管理员', '1'), (2, 'u2', '张三', '0'), (3, 'u3', '李四', '0')",
                "INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (11, 'O1', '华东公司', '1'), (12, 'O2', '华南公司', '1'), (13, 'O3', '西北公司', '1')",
                "INSERT INTO t_org_viewschema (fid, fnumber, fname) VALUES (21, 'V1', '结账视图')",
                "INSERT INTO t_org_structure (fid, fviewid, forgid, fparentid, fisleaf, flongnumber) VALUES (31, 21, 11, 0, '1', 'O1'), (32, 21, 12, 0, '1', 'O2')",
                "INSERT INTO t_fcc_checkout_task (fid, fnumber, fname, ftasktype, fvirtualtaskid, flevel, fenable) VALUES "
                        + "(10, 'T10', '总账结账', '1', 0, 1, '1'), (12, 'T12', '凭证过账', '3', 10, 2, '1'), (13, 'T13', '期末结转', '3', 10, 2, '1')");
    }

    /**
     * Every plan uses view 21 and is numbered P plus its id; status '' is an unreleased plan, and
     * null dates go through q.
     */
    private static void plan(long id, String method, String month, String start, String end, String status) {
        sql("INSERT INTO t_fcc_checkout_plan (fid, fnumber, fname, fmethod, fmonth, fstartdate, fenddate, fviewid, fplanstatus) VALUES ("
                + id + ", 'P" + id + "', '计划" + id + "', '" + method + "', " + q(month) + ", " + q(start) + ", " + q(end) + ", 21, '" + status + "')");
    }

    /**
     * Gives the SQL NULL literal for a null date and the quoted date otherwise, e.g. "2026-12-01"
     * becomes '2026-12-01'.
     */
    private static String q(String date) {
        return date == null ? "NULL" : "'" + date + "'";
    }

    /** Flow 50 of plan 40 for org 11: set row 500 (task 10) over rows 501 (task 12) and 502 (task 13, after 501). */
    private static void sourceFlow(String status, String date) {
        // Set row 500 has no executor and day times -1. Rows 501 (executors 2 and 3, main duty 2)
        // and 502 (executor 3, main duty 3) hang under it. Pretask record 60 names row 501 as the
        // predecessor of row 502.
        sql("INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowstatus, fflowdate, ftasknum) VALUES (50, 40, 11, '" + status + "', '" + date + "', 2)",
                "INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, fparententryid, ftasknumberid, feorgid, febizorgid, ftype, fexecutorid, fmaindutytor, fstarttime, fendtime, fstartdaytime, fenddaytime, ftaskstatus) VALUES "
                        + "(500, 50, 1, 0, 10, 11, 11, '', 0, 0, NULL, NULL, -1, -1, 'a'), "
                        + "(501, 50, 2, 500, 12, 11, 11, '', 2, 2, '2026-12-01 09:00:00', '2026-12-01 12:00:00', 3600, 7200, 'a'), "
                        + "(502, 50, 3, 500, 13, 11, 11, '', 3, 3, '2026-12-02 08:00:00', '2026-12-02 18:00:00', 7200, 9000, 'a')",
                "INSERT INTO t_fcc_planexecutionuserid (fpkid, fentryid, fbasedataid) VALUES (700, 501, 2), (701, 501, 3), (702, 502, 3)",
                "INSERT INTO t_fcc_checkout_pretasks (fid, fflowid, ftaskrowid) VALUES (60, 50, 502)",
                "INSERT INTO t_fcc_pretasks_detail (fentryid, fid, fseq, ftaskid, febizorgid, ftype, fbizbooktypeid, fothertaskid) VALUES (600, 60, 1, 12, 11, '', 0, 501)");
    }

    private static Map<Long, Map<String, Object>> rowsByTask(long planId, long orgId) {
        Map<Long, Map<String, Object>> result = new java.util.HashMap<>();
        for (Map<String, Object> r : rows("SELECT e.* FROM t_fcc_checkflow_det_entry e JOIN t_fcc_checkflow_detail d ON d.fid = e.fid WHERE d.fplanid = ? AND d.forgid = ?", planId, orgId)) {
            // A later row of the same task replaces an earlier one in the map, so callers rely on
            // the flow holding one row per task.
            result.put((Long) r.get("ftasknumberid"), r);
        }
        return result;
    }

    @Test
    void saveOfANewPlanMakesOneEmptyFlowPerEnabledLeafOrgOfItsView() {
        base();
        // Disabling org 12 leaves 11 as the only enabled leaf of the view, so one flow is
        // expected; 13 is outside the view anyway.
        sql("UPDATE t_org_org SET fenable = '0' WHERE fid = 12");
        plan(41, "1", "2026-12-01", null, null, "");

        assertTrue(run("fcc_checkout_plan", "save", 41L, "OperationStatus=ADDNEW").isSuccess());

        // The new flow is unconfirmed 'A', dated on the plan month and has no task rows yet.
        assertEquals(List.of(Map.of("forgid", 11L, "fflowstatus", "A", "fflowdate", Timestamp.valueOf("2026-12-01 00:00:00"), "ftasknum", 0)),
                rows("SELECT forgid, fflowstatus, fflowdate, ftasknum FROM t_fcc_checkflow_detail WHERE fplanid = 41"));
        assertEquals("C", one("SELECT fstatus FROM t_fcc_checkout_plan WHERE fid = 41"));
    }

    @Test
    void saveRefusesAPlanWithoutViewMonthOrOrderedDates() {
        base();
        plan(41, "1", null, null, null, "");
        // Plan 41 lacks a view and a month; plan 42 is day-end with its start after its end. Plan
        // 42 draws no month message, since only the month-end plan is expected to need one.
        plan(42, "2", null, "2026-12-10", "2026-12-01", "");
        sql("UPDATE t_fcc_checkout_plan SET fviewid = 0 WHERE fid = 41");

        OperationResult result = run("fcc_checkout_plan", "save", new Object[]{41L, 42L}, "OperationStatus=ADDNEW");

        assertFalse(result.isSuccess());
        assertEquals(List.of("请选择结账视图。", "请选择结账月份。", "开始日期不能晚于结束日期。"), messages(result));
        // With the batch refused, no flow is written for either plan.
        assertEquals(0L, one("SELECT COUNT(*) FROM t_fcc_checkflow_detail"));
    }

    @Test
    void copyRebuildsFlowsTasksExecutorsParentsAndPredecessorsInTheNewPlan() {
        base();
        plan(40, "1", "2026-11-01", null, null, "B");
        plan(41, "1", "2026-12-01", null, null, "");
        sourceFlow("C", "2026-11-01");
        // Flow 51 belongs to org 13, which is outside view 21, so the copy drops it and reports
        // the removal.
        sql("INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowstatus, fflowdate) VALUES (51, 40, 13, 'C', '2026-11-01')");

        assertTrue(run("fcc_checkout_plan", "save", 41L, "afterCopyConfirm=7", "sourcePk=40", "taskid=t1").isSuccess());

        Map<Long, Map<String, Object>> copied = rowsByTask(41, 11);
        assertEquals(3, copied.size());
        long set = (Long) copied.get(10L).get("fentryid");
        long first = (Long) copied.get(12L).get("fentryid");
        long second = (Long) copied.get(13L).get("fentryid");
        assertEquals(set, copied.get(12L).get("fparententryid"));
        assertEquals(set, copied.get(13L).get("fparententryid"));
        // The source row started 2026-12-01 09:00 in the November plan; copying into the December
        // plan moves it one month, to 2027-01-01 09:00.
        assertEquals(Timestamp.valueOf("2027-01-01 09:00:00"), copied.get(12L).get("fstarttime"));
        assertEquals(2L, copied.get(12L).get("fmaindutytor"));
        assertEquals(List.of(2L, 3L), rows("SELECT fbasedataid FROM t_fcc_planexecutionuserid WHERE fentryid = ? ORDER BY fpkid", first)
                .stream().map(r -> r.get("fbasedataid")).toList());
        // The copied predecessor points at the new row of task 12, not at source row 501.
        assertEquals(first, one("SELECT d.fothertaskid FROM t_fcc_checkout_pretasks p JOIN t_fcc_pretasks_detail d ON d.fid = p.fid WHERE p.ftaskrowid = ?", second));
        assertTrue(rowsByTask(41, 12).isEmpty());
        // Two flows result: org 11 with copied rows, and org 12, new in the view, with none.
        assertEquals(2L, one("SELECT COUNT(*) FROM t_fcc_checkflow_detail WHERE fplanid = 41"));
        String message = option.getVariableValue("changeViewMessage");
        assertTrue(message.contains("原结账计划中的核算组织“西北公司”已删除。"), message);
        assertTrue(message.contains("结账组织视图下新增核算组织“华南公司”，请在计划下设置结账任务。"), message);
    }

    @Test
    void copyDropsTasksTheOrgMayNotUseAndTakesExecutorsFromTheExecutionGroup() {
        base();
        plan(40, "1", "2026-11-01", null, null, "B");
        plan(41, "1", "2026-12-01", null, null, "");
        sourceFlow("C", "2026-11-01");
        // Disabling task 13 bars it for org 11. Giving row 501 execution group 80, whose org-11
        // detail has user 3 as main duty, makes the copy take that row's executors from the group.
        sql("UPDATE t_fcc_checkout_task SET fenable = '0' WHERE fid = 13",
                "UPDATE t_fcc_checkflow_det_entry SET fexecutiongroupid = 80 WHERE fentryid = 501",
                "INSERT INTO t_fcc_checkout_execu_user (fid, fexecugroupid) VALUES (81, 80)",
                "INSERT INTO t_fcc_execu_org_entry (fentryid, fid, fseq, faccountorgid) VALUES (82, 81, 1, 11)",
                "INSERT INTO t_fcc_execu_user_detail (fdetailid, fentryid, fseq, fuserid, fmainduty) VALUES (83, 82, 1, 3, '1')");

        assertTrue(run("fcc_checkout_plan", "save", 41L, "afterCopyConfirm=6", "sourcePk=40", "taskid=t2").isSuccess());

        Map<Long, Map<String, Object>> copied = rowsByTask(41, 11);
        assertEquals(List.of(10L, 12L), copied.keySet().stream().sorted().toList());
        // Task 12's main duty becomes 3 and its executors only 3, in place of source users 2 and
        // 3.
        assertEquals(3L, copied.get(12L).get("fmaindutytor"));
        assertEquals(List.of(3L), rows("SELECT fbasedataid FROM t_fcc_planexecutionuserid WHERE fentryid = ?", copied.get(12L).get("fentryid"))
                .stream().map(r -> r.get("fbasedataid")).toList());
        assertTrue(option.getVariableValue("deleteTaskMessage").contains("核算组织“华东公司”无权限使用结账任务“期末结转”，已自动删除。"));
    }

    @Test
    void releaseOfAMonthEndPlanReleasesFlowsRollsParentTimesUpAndNotifiesExecutors() {
        base();
        plan(40, "1", "2026-11-01", null, null, "");
        sourceFlow("B", "2026-11-01");
        // Org 13's flow 51 lies outside the view and is expected to be gone after release.
        sql("INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowstatus, fflowdate) VALUES (51, 40, 13, 'B', '2026-11-01')");

        OperationResult result = run("fcc_checkout_plan", "release", 40L);
        // Waits on ThreadService before asserting, so the message table is read only after the
        // release's background work.
        ThreadService.awaitAll();

        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals("B", one("SELECT fplanstatus FROM t_fcc_checkout_plan WHERE fid = 40"));
        assertEquals(1L, one("SELECT fpublisherid FROM t_fcc_checkout_plan WHERE fid = 40"));
        assertEquals(List.of(Map.of("fid", 50L, "fflowstatus", "C")), rows("SELECT fid, fflowstatus FROM t_fcc_checkflow_detail"));
        // The set row takes the earliest child start, 2026-12-01 09:00 of row 501, and the latest
        // child end, 2026-12-02 18:00 of row 502.
        assertEquals(Map.of("fstarttime", Timestamp.valueOf("2026-12-01 09:00:00"), "fendtime", Timestamp.valueOf("2026-12-02 18:00:00")),
                rows("SELECT fstarttime, fendtime FROM t_fcc_checkflow_det_entry WHERE fentryid = 500").get(0));
        assertEquals("1", option.getVariableValue("flowCount"));
        // The two structure rows match the two leaves of view 21.
        assertEquals(2L, one("SELECT COUNT(*) FROM t_fcc_org_structure WHERE fplanid = 40"));
        Map<String, Object> message = rows("SELECT ftitle, freceivers, fsender FROM t_stub_message").get(0);
        assertEquals("结账计划“计划40”发布。", message.get("ftitle"));
        // The receiver list holds 0, the id on the set row, alongside users 2 and 3 of the task
        // rows.
        assertEquals("0,2,3", message.get("freceivers"));
    }

    @Test
    void releaseIsPartialWhileAFlowIsUnconfirmedAndRefusedOnceReleased() {
        base();
        plan(40, "1", "2026-11-01", null, null, "");
        sourceFlow("A", "2026-11-01");

        // Flow 50 is still 'A', so release succeeds but leaves the plan at 'C' and the flow
        // unconfirmed.
        assertTrue(run("fcc_checkout_plan", "release", 40L).isSuccess());
        assertEquals("C", one("SELECT fplanstatus FROM t_fcc_checkout_plan WHERE fid = 40"));
        assertEquals("A", one("SELECT fflowstatus FROM t_fcc_checkflow_detail WHERE fid = 50"));

        // Once the plan is forced to 'B', a second release is refused.
        sql("UPDATE t_fcc_checkout_plan SET fplanstatus = 'B' WHERE fid = 40");
        assertFalse(run("fcc_checkout_plan", "release", 40L).isSuccess());
        ThreadService.awaitAll();
    }

    @Test
    void releaseOfADayEndPlanCopiesTheLatestFlowToTodayAndReportsOrgsThatLeftTheView() {
        base();
        plan(40, "2", null, "2026-01-01", "2099-12-31", "");
        sourceFlow("B", "2026-01-01");
        sql("INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowstatus, fflowdate) VALUES (51, 40, 13, 'B', '2026-01-01')");
        // day-end plan 42, released with it, already has today's flow and reports no view change
        plan(42, "2", null, "2026-01-01", "2099-12-31", "");
        // Plan 42 already holds a flow dated today for org 11, so it yields no view-change
        // message.
        sql("INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowstatus, fflowdate) VALUES (52, 42, 11, 'B', CURRENT_DATE)");

        OperationResult result = run("fcc_checkout_plan", "release", new Object[]{40L, 42L});
        ThreadService.awaitAll();

        // Only plan 40 reports. Its one message joins the header, the org 13 removal line and the
        // org 12 addition line with newlines.
        assertEquals(List.of("结账视图变动：\n原结账计划中的核算组织“西北公司”已删除。\n结账组织视图下新增核算组织“华南公司”，请在计划下设置结账任务。"), messages(result));

        List<Map<String, Object>> flows = rows("SELECT fid, fflowstatus FROM t_fcc_checkflow_detail WHERE fflowdate = CURRENT_DATE AND fplanid = 40");
        assertEquals(1, flows.size());
        assertEquals("C", flows.get(0).get("fflowstatus"));
        Map<Long, Map<String, Object>> copied = new java.util.HashMap<>();
        for (Map<String, Object> r : rows("SELECT * FROM t_fcc_checkflow_det_entry WHERE fid = ?", flows.get(0).get("fid"))) {
            copied.put((Long) r.get("ftasknumberid"), r);
        }
        assertEquals(copied.get(10L).get("fentryid"), copied.get(13L).get("fparententryid"));
        // Task 13's start day time of 7200 is copied unchanged into today's flow.
        assertEquals(7200, copied.get(13L).get("fstartdaytime"));
        // the rollup runs on the latest flow date found before the copy
        assertEquals(Map.of("fstartdaytime", 3600, "fenddaytime", 9000), rows("SELECT fstartdaytime, fenddaytime FROM t_fcc_checkflow_det_entry WHERE fentryid = 500").get(0));
    }

    @Test
    void closeOfAReleasedMonthEndPlanOnceAllTasksAreDone() {
        base();
        plan(40, "1", "2026-11-01", null, null, "B");
        sourceFlow("C", "2026-11-01");

        // All three rows of flow 50 are still 'a', so each yields a message, and the first names
        // 华东公司.
        OperationResult open = run("fcc_checkout_plan", "close", 40L);
        assertFalse(open.isSuccess());
        assertEquals(3, messages(open).size());
        assertTrue(messages(open).get(0).contains("华东公司"));

        sql("UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = 'c'");
        // With every row at 'c', close succeeds and the plan becomes 'D'.
        assertTrue(run("fcc_checkout_plan", "close", 40L).isSuccess());
        assertEquals("D", one("SELECT fplanstatus FROM t_fcc_checkout_plan WHERE fid = 40"));
    }

    @Test
    void closeRefusesAnUnreleasedPlanAndADayEndPlanBeforeItsEndDate() {
        base();
        plan(40, "1", "2026-11-01", null, null, "C");
        plan(41, "2", null, "2026-01-01", "2099-12-31", "B");
        plan(42, "2", null, "2026-01-01", "2026-01-31", "B");

        OperationResult result = run("fcc_checkout_plan", "close", new Object[]{40L, 41L, 42L});

        // Plan 40 is unreleased and plan 41 ends in 2099, so both are refused. Plan 42's end date
        // of 2026-01-31 counts as reached, so it closes.
        assertEquals(List.of("结账计划状态是“已发布”才能关闭。", "没有到达日结计划的“结束日期”，不允许关闭结账计划。"), messages(result));
        // Refused plans keep their statuses: 40 stays 'C' and 41 stays 'B'.
        assertEquals(List.of("C", "B", "D"), rows("SELECT fplanstatus FROM t_fcc_checkout_plan ORDER BY fid").stream().map(r -> r.get("fplanstatus")).toList());
    }
}
