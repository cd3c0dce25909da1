/*
 * Checks the task handover bill. Save requires detail rows, a creation date of today and a
 * recipient allowed to view each listed org, with admins exempt. Audit of today's handover
 * replaces the transferor with the recipient among each row's executors and as its main-duty
 * executor, then marks the bill 'C'. One helper seeds a flow and a handover, and another reads the
 * executors back.
 */
package kd.fi.fcc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.FccTestCase;

class TaskTransferTest extends FccTestCase {

    /** Users 5 (may view org 11 only), 6 (admin), 7 and 8; orgs 11 and 12. */
    @BeforeEach
    void parties() {
        // User 5's org 12 permission row is for the execution-user entity, so for handovers user 5
        // may view org 11 only.
        sql("INSERT INTO t_sec_user (fid, fnumber, fname, fisadmin) VALUES (5, 'u5', '张三', '0'), (6, 'u6', '李四', '1'), (7, 'u7', '王五', '0'), (8, 'u8', '赵六', '0')",
                "INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (11, 'O1', '华东公司', '1'), (12, 'O2', '华南公司', '1')",
                "INSERT INTO t_stub_permorg (fid, fuserid, forgid, fentitynumber, fpermitem) VALUES (1, 5, 11, 'fcc_task_transfer', '47156aff000000ab'), "
                        + "(2, 5, 12, 'fcc_checkout_execu_user', '47156aff000000ac')");
    }

    @Test
    void saveWritesAHandoverOfTodayToARecipientWhoMayViewItsOrgs() {
        DynamicObject transfer = BusinessDataServiceHelper.newDynamicObject("fcc_task_transfer");
        transfer.set("createtime", new Date());
        transfer.set("recipient", BusinessDataServiceHelper.loadSingle(5L, "bos_user"));
        // Org 11 is the one org user 5 may view for handovers, so this save passes.
        transfer.getDynamicObjectCollection("transferentity").addNew().set("eorg", BusinessDataServiceHelper.loadSingle(11L, "bos_org"));

        assertTrue(run("fcc_task_transfer", "save", new Object[]{transfer}).isSuccess());

        assertEquals(11L, one("SELECT e.feorgid FROM t_fcc_task_transfer h JOIN t_fcc_task_transfer_entry e ON e.fid = h.fid WHERE h.frecipientid = 5"));
    }

    @Test
    void saveRefusesNoDetailAnOtherDayAndAnOrgTheRecipientMayNotView() {
        // 100 has no detail, 101 is of yesterday, 102 lists orgs 11, 12 and 12 for user 5, 103 lists org 12 for admin 6
        sql("INSERT INTO t_fcc_task_transfer (fid, fcreatetime, frecipientid) VALUES (100, LOCALTIMESTAMP, 5), "
                        + "(101, DATEADD('DAY', -1, LOCALTIMESTAMP), 5), (102, LOCALTIMESTAMP, 5), (103, LOCALTIMESTAMP, 6)",
                "INSERT INTO t_fcc_task_transfer_entry (fentryid, fid, fseq, feorgid) VALUES (200, 101, 1, 11), (201, 102, 1, 11), (202, 102, 2, 12), (203, 102, 3, 12), (204, 103, 1, 12)");

        OperationResult result = run("fcc_task_transfer", "save", new Object[]{100L, 101L, 102L, 103L});

        // Bill 102 lists org 12 twice yet yields one message. Bill 103 draws none because its
        // recipient, 6, is an admin.
        assertEquals(List.of("请先维护任务转交明细。", "仅允许转交当天的结账任务。", "任务承接人“张三”没有核算组织“华南公司”的权限，请检查。"), messages(result));
    }

    /** Flow 50: entry 60 run by 7 (main duty) and 8, entry 61 by 8 (main duty) and 7; handover 100 from 7 to 5. */
    private static void flowAndHandover(String createTime) {
        // createTime is inlined as an SQL expression, so callers pass LOCALTIMESTAMP or a DATEADD
        // form rather than a date value.
        sql("INSERT INTO t_fcc_checkflow_detail (fid) VALUES (50)",
                "INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, fmaindutytor) VALUES (60, 50, 1, 7), (61, 50, 2, 8)",
                "INSERT INTO t_fcc_planexecutionuserid (fpkid, fentryid, fbasedataid) VALUES (70, 60, 7), (71, 60, 8), (72, 61, 8), (73, 61, 7)",
                "INSERT INTO t_fcc_task_transfer (fid, fbillstatus, fcreatetime, ftransferorid, frecipientid) VALUES (100, 'B', " + createTime + ", 7, 5)",
                "INSERT INTO t_fcc_task_transfer_entry (fentryid, fid, fseq, fflowid, fflowentryid) VALUES (200, 100, 1, 50, 60), (201, 100, 2, 50, 61)",
                "INSERT INTO t_fcc_transfer_executor (fpkid, fentryid, fbasedataid) VALUES (80, 200, 7), (81, 200, 8), (82, 201, 8), (83, 201, 7)");
    }

    private static List<Object> executorsAndMainDuty() {
        // Each element pairs an executor with its row's main-duty executor, in fpkid order, in the
        // order the row map yields its values.
        return rows("SELECT p.fbasedataid, e.fmaindutytor FROM t_fcc_planexecutionuserid p JOIN t_fcc_checkflow_det_entry e ON e.fentryid = p.fentryid ORDER BY p.fpkid")
                .stream().map(r -> (Object) List.copyOf(r.values())).toList();
    }

    @Test
    void auditHandsTheTransferorsExecutionsAndMainDutiesToTheRecipient() {
        flowAndHandover("LOCALTIMESTAMP");

        assertTrue(run("fcc_task_transfer", "audit", 100L).isSuccess());

        // Transferor 7 becomes 5 wherever it appears. Entry 60 goes from executors 7 and 8 with
        // main duty 7 to executors 5 and 8 with main duty 5. Entry 61 keeps main duty 8, while its
        // executor 7 becomes 5.
        assertEquals(List.of(List.of(5L, 5L), List.of(8L, 5L), List.of(8L, 8L), List.of(5L, 8L)), executorsAndMainDuty());
        assertEquals("C", one("SELECT fbillstatus FROM t_fcc_task_transfer WHERE fid = 100"));
    }

    @Test
    void auditRefusesAHandoverOfAnotherDay() {
        flowAndHandover("DATEADD('DAY', -1, LOCALTIMESTAMP)");

        OperationResult result = run("fcc_task_transfer", "audit", 100L);

        assertFalse(result.isSuccess());
        assertEquals(List.of("仅允许转交当天的结账任务。"), messages(result));
        // A refused audit leaves executors and main duties as seeded and the bill at 'B'.
        assertEquals(List.of(List.of(7L, 7L), List.of(8L, 7L), List.of(8L, 8L), List.of(7L, 8L)), executorsAndMainDuty());
        assertEquals("B", one("SELECT fbillstatus FROM t_fcc_task_transfer WHERE fid = 100"));
    }
}
