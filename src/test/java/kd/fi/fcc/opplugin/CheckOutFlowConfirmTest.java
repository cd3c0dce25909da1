/*
 * Runs the canconfirm and confirm operations on flow 50. canconfirm turns a confirmed flow back to
 * unconfirmed and records the user and time. It refuses a flow that is already unconfirmed, naming
 * its org. confirm recounts the flow's tasks into the header and into one row per business system.
 */
package kd.fi.fcc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fcc.FccTestCase;

class CheckOutFlowConfirmTest extends FccTestCase {

    /** Flow 50 of org 11: task set 10 (done), tasks 11, 12 of system 100 (c, d), 13, 14 of system 200 (e, a). */
    private static void flow(String status) {
        // Task 10 has type '1', a task set; the others have type '3'. Going by the counts asserted
        // below, status 'c' counts as success, 'd' as failed and 'e' as warn, while 'a' counts
        // only toward a system's total.
        sql("INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', '管理员')",
                "INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (11, 'O1', '华东公司', '1')",
                "INSERT INTO t_fcc_bizsystem (fid, fnumber, fname) VALUES (100, 'GL', '总账'), (200, 'AP', '应付')",
                "INSERT INTO t_fcc_checkout_task (fid, ftasktype, fbizsystemid) VALUES (10, '1', 100), (11, '3', 100), (12, '3', 100), (13, '3', 200), (14, '3', 200)",
                "INSERT INTO t_fcc_checkflow_detail (fid, forgid, fflowstatus) VALUES (50, 11, '" + status + "')",
                "INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, ftasknumberid, ftaskstatus) VALUES "
                        + "(60, 50, 1, 10, 'c'), (61, 50, 2, 11, 'c'), (62, 50, 3, 12, 'd'), (63, 50, 4, 13, 'e'), (64, 50, 5, 14, 'a')");
    }

    private static Map<String, Object> header() {
        return rows("SELECT fflowstatus, fcanconfirmuserid, fcanconfirmtime, fsuccessnum FROM t_fcc_checkflow_detail WHERE fid = 50").get(0);
    }

    @Test
    void canconfirmSwitchesAConfirmedFlowBackRecordingUserAndTime() {
        flow("B");

        // A confirmed flow ('B') may be switched back.
        assertTrue(run("fcc_checkout_flow_detail", "canconfirm", 50L).isSuccess());

        Map<String, Object> flow = header();
        assertEquals("A", flow.get("fflowstatus"));
        assertEquals(1L, flow.get("fcanconfirmuserid"));
        assertNotNull(flow.get("fcanconfirmtime"));
        // Only task 11 counts as done here: task 10 is also 'c' but is a task set, so the count is
        // 1, not 2.
        assertEquals(1, flow.get("fsuccessnum"));
    }

    @Test
    void canconfirmRefusesAnUnconfirmedFlowNamingItsOrg() {
        flow("A");

        OperationResult result = run("fcc_checkout_flow_detail", "canconfirm", 50L);

        assertFalse(result.isSuccess());
        // The message names the org by fname from t_org_org, and nothing is written: both header
        // fields stay null.
        assertEquals(List.of("核算组织“华东公司”已是未确认状态。"), messages(result));
        assertNull(header().get("fcanconfirmuserid"));
        assertNull(header().get("fsuccessnum"));
    }

    @Test
    void confirmRecountsTheTasksPerBusinessSystemLeavingTaskSetsOut() {
        flow("A");
        // a row that names no task is passed over
        sql("INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, ftasknumberid, ftaskstatus) VALUES (65, 50, 6, NULL, 'c')");

        assertTrue(run("fcc_checkout_flow_detail", "confirm", 50L).isSuccess());

        // Read in select order: status B, success 1 (task 11), failed 1 (task 12, 'd') and warn 1
        // (task 13, 'e'). Task 14 ('a') adds to no header count.
        assertEquals(List.of("B", 1, 1, 1), rows("SELECT fflowstatus, fsuccessnum, ffailednum, fwarnnum FROM t_fcc_checkflow_detail").stream()
                .flatMap(r -> r.values().stream()).toList());
        // Each row is [system, tasks, success, failed, warn]. System 100 has tasks 11 and 12, and
        // system 200 has tasks 13 and 14.
        assertEquals(List.of(List.of(100L, 2, 1, 1, 0), List.of(200L, 2, 0, 0, 1)), systemRows());

        // a second recount replaces the rows of the first: task 12 leaves the flow, task 14 is done
        sql("DELETE FROM t_fcc_checkflow_det_entry WHERE fentryid = 62", "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = 'c' WHERE fentryid = 64");

        // canconfirm on the now-confirmed flow recounts as well.
        assertTrue(run("fcc_checkout_flow_detail", "canconfirm", 50L).isSuccess());

        // System 100 keeps only task 11 (1 task, 1 success). System 200 now has 14 done and 13
        // warn. Just two rows come back, so the first recount's rows were replaced, not appended.
        assertEquals(List.of(List.of(100L, 1, 1, 0, 0), List.of(200L, 2, 1, 0, 1)), systemRows());
    }

    private static List<List<Object>> systemRows() {
        // ORDER BY 1 puts system 100 before 200, and List.copyOf keeps the column order of the
        // select.
        return rows("SELECT fbizsystemtypeid, fbiztasknum, fbizsuccessnum, fbizfailednum, fbizwarnnum FROM t_fcc_checkflow_model_entry WHERE fid = 50 ORDER BY 1")
                .stream().map(r -> List.copyOf(r.values())).toList();
    }
}
