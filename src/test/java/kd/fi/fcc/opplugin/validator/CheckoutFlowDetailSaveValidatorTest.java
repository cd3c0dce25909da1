/*
 * Tests save validation of checkout flow details. flow() writes a flow that passes, and each test
 * edits the tables with sql(), runs save through run() and compares the messages, in order, with
 * the texts it expects. Month-end plan 1 is checked on fstarttime and fendtime, and day-end plan 2
 * on fstartdaytime and fenddaytime, so several tests repeat a check after moving the flow to plan
 * 2. A t_fcc_checkout_pretasks header belongs to one task row, and each of its
 * t_fcc_pretasks_detail rows names a predecessor row in fothertaskid.
 */
package kd.fi.fcc.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fcc.FccTestCase;

class CheckoutFlowDetailSaveValidatorTest extends FccTestCase {

    /**
     * Month-end plan 1, day-end plan 2; flow 100 of plan 1: task set row 200 (task 10) with rows 201 (task 11, 9-10h)
     * and 202 (task 12, 10-11h), both done by user 1; 201 is the predecessor of 202.
     */
    private static void flow() {
        // Row 200 is top-level (fparententryid 0) and has no times. Header 400 belongs to row 202
        // and names row 201. Row 202 starts at 10:00, exactly when 201 ends, so the fixture alone
        // raises no message.
        sql("INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', '管理员')",
                "INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (11, 'O1', '华东公司', '1')",
                "INSERT INTO t_fcc_checkout_plan (fid, fmethod) VALUES (1, '1'), (2, '2')",
                "INSERT INTO t_fcc_checkout_task (fid, fname, ftasktype) VALUES (10, '总账', '1'), (11, '凭证过账', '3'), (12, '结转损益', '3'), (13, '期末结账', '3'), (14, '报表', '1')",
                "INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowstatus) VALUES (100, 1, 11, 'A')",
                "INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, fparententryid, ftasknumberid, feorgid, febizorgid, fstarttime, fendtime) VALUES "
                        + "(200, 100, 1, 0, 10, 11, 11, NULL, NULL), (201, 100, 2, 200, 11, 11, 11, '2026-12-31 09:00:00', '2026-12-31 10:00:00'), "
                        + "(202, 100, 3, 200, 12, 11, 11, '2026-12-31 10:00:00', '2026-12-31 11:00:00')",
                "INSERT INTO t_fcc_planexecutionuserid (fpkid, fentryid, fbasedataid) VALUES (300, 201, 1), (301, 202, 1)",
                "INSERT INTO t_fcc_checkout_pretasks (fid, fflowid, ftaskrowid) VALUES (400, 100, 202)",
                "INSERT INTO t_fcc_pretasks_detail (fentryid, fid, fseq, ftaskid, fothertaskid) VALUES (500, 400, 1, 11, 201)");
    }

    private static List<String> save() {
        return messages(run("fcc_checkout_flow_detail", "save", 100L));
    }

    @Test
    void saveAcceptsAFlowInOrder() {
        flow();

        OperationResult result = run("fcc_checkout_flow_detail", "save", 100L);

        // An empty message list here shows that a start equal to the predecessor's end is
        // accepted.
        assertTrue(result.isSuccess());
        assertEquals(List.of(), messages(result));
    }

    @Test
    void saveRefusesATaskWithoutPlannedExecutorsAndATaskSetWithoutChildren() {
        flow();
        // Row 202 (seq 3, the “3” in the expected text) loses its only executor. New top-level row
        // 203 holds task 14, which has task type 1 like task set 10, and it has no rows under it.
        sql("DELETE FROM t_fcc_planexecutionuserid WHERE fentryid = 202",
                "INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, fparententryid, ftasknumberid, feorgid, febizorgid) VALUES (203, 100, 4, 0, 14, 11, 11)");

        assertEquals(List.of("请填写第“3”行，结账任务“结转损益”的计划执行人。", "任务集“报表”没有子任务，请检查修改。"), save());
    }

    @Test
    void saveRefusesARowWithoutItsOrgsAndGoesOnToTheNextFlow() {
        flow();
        // A business org of 0 counts as missing. Flow 101 holds only a childless task set, so its
        // message, listed after flow 100's, shows the save goes on to the second flow after the
        // first one fails.
        sql("UPDATE t_fcc_checkflow_det_entry SET febizorgid = 0 WHERE fentryid = 202",
                "INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowstatus) VALUES (101, 1, 11, 'A')",
                "INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, fparententryid, ftasknumberid, feorgid, febizorgid) VALUES (210, 101, 1, 0, 14, 11, 11)");

        OperationResult result = run("fcc_checkout_flow_detail", "save", new Object[]{100L, 101L});

        assertEquals(List.of("请填写第“3”行的结账任务、财务组织和业务组织。", "任务集“报表”没有子任务，请检查修改。"), messages(result));
    }

    @Test
    void saveChecksTheTimesOfEachCycle() {
        flow();
        sql("UPDATE t_fcc_checkflow_det_entry SET fstarttime = '2026-12-31 12:00:00' WHERE fentryid = 201",
                "UPDATE t_fcc_checkflow_det_entry SET fendtime = NULL WHERE fentryid = 202");
        assertEquals(List.of("结账任务“凭证过账”的计划结束时间应晚于计划开始时间，请检查修改。", "结账任务“结转损益”的计划结束时间不可为空。"), save());

        // day-end reads the day-time fields, not the dates
        sql("UPDATE t_fcc_checkflow_detail SET fplanid = 2",
                "UPDATE t_fcc_checkflow_det_entry SET fstartdaytime = 8, fenddaytime = 6 WHERE fentryid = 201",
                "UPDATE t_fcc_checkflow_det_entry SET fstartdaytime = -1, fenddaytime = 9 WHERE fentryid = 202");
        // In the day-end cycle, row 201 runs from 8 to 6, and row 202's start of -1 counts as
        // empty.
        assertEquals(List.of("结账任务“凭证过账”的计划开始时间应早于计划结束时间，请检查修改。", "结账任务“结转损益”的计划开始时间不可为空。"), save());
    }

    @Test
    void saveRefusesAStartBeforeAPredecessorsEndInEachCycle() {
        flow();
        String message = "结账任务“结转损益”的计划开始时间应晚于前置任务“凭证过账”的计划结束时间，请检查修改。";
        // the task set row 200 is no task of the flow's graph and is passed over
        sql("INSERT INTO t_fcc_pretasks_detail (fentryid, fid, fseq, ftaskid, fothertaskid) VALUES (501, 400, 2, 10, 200)",
                "UPDATE t_fcc_checkflow_det_entry SET fstarttime = '2026-12-31 09:30:00' WHERE fentryid = 202");
        assertEquals(List.of(message), save());

        // Day-end case: row 202 starts at 3 while its predecessor, row 201, ends at 5.
        sql("UPDATE t_fcc_checkflow_detail SET fplanid = 2",
                "UPDATE t_fcc_checkflow_det_entry SET fstartdaytime = 1, fenddaytime = 5 WHERE fentryid = 201",
                "UPDATE t_fcc_checkflow_det_entry SET fstartdaytime = 3, fenddaytime = 6 WHERE fentryid = 202");
        assertEquals(List.of(message), save());
    }

    @Test
    void saveRefusesTheTasksOfADependencyCycleOnly() {
        flow();
        // 201 and 202 wait for each other; 203 waits for 201 but is not in the cycle
        sql("UPDATE t_fcc_checkflow_det_entry SET fstarttime = '2026-12-31 10:00:00', fendtime = '2026-12-31 10:00:00'",
                "INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, fparententryid, ftasknumberid, feorgid, febizorgid, fstarttime, fendtime) VALUES "
                        + "(203, 100, 4, 200, 13, 11, 11, '2026-12-31 10:00:00', '2026-12-31 10:00:00')",
                "INSERT INTO t_fcc_planexecutionuserid (fpkid, fentryid, fbasedataid) VALUES (302, 203, 1)",
                "INSERT INTO t_fcc_checkout_pretasks (fid, fflowid, ftaskrowid) VALUES (401, 100, 201), (402, 100, 203)",
                "INSERT INTO t_fcc_pretasks_detail (fentryid, fid, fseq, ftaskid, fothertaskid) VALUES (501, 401, 1, 12, 202), (502, 402, 1, 11, 201)");

        assertEquals(List.of("结账任务“凭证过账”任务存在循环依赖，请检查修改。", "结账任务“结转损益”任务存在循环依赖，请检查修改。"), save());
    }

    @Test
    void saveOnlyWarnsOfADuplicateRowNamingOrgBookTypeAndTask() {
        flow();
        // Rows 201 and 202 both get book type 600, and row 202 switches to task 11, so both rows
        // name org 11, book type 600 and task 11. Both start at 10:00, when 201 ends, so no order
        // message is added.
        sql("INSERT INTO t_bd_accountbookstype (fid, fnumber, fname) VALUES (600, 'B1', '主账簿')",
                "UPDATE t_fcc_checkflow_det_entry SET ftype = 'bd_accountbookstype', fbizbooktypeid = 600, fstarttime = '2026-12-31 10:00:00' WHERE fentryid IN (201, 202)",
                "UPDATE t_fcc_checkflow_det_entry SET ftasknumberid = 11 WHERE fentryid = 202");

        OperationResult result = run("fcc_checkout_flow_detail", "save", 100L);

        // The save succeeds even though a message comes back, so the duplicate is only a warning,
        // and the two matching rows give a single message.
        assertTrue(result.isSuccess());
        assertEquals(List.of("业务组织“华东公司”类型“主账簿”的“凭证过账”任务重复，请检查修改。"), messages(result));
    }
}
