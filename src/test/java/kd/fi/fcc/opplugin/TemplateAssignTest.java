/*
 * Exercises the assign operation, which rebuilds a plan's flow for an org from a template. It
 * needs org, plan and template variables. The tests expect it to refill org 11's unconfirmed flow
 * of the latest date with one set of task rows per book type of the org's enabled account books.
 * Times come from the template's day offsets and seconds. Executors come from the org's default
 * member and the execution group. Predecessors link each row to the predecessor task's rows.
 * Confirmed flows and other orgs' flows stay as they were.
 */
package kd.fi.fcc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fcc.FccTestCase;

class TemplateAssignTest extends FccTestCase {

    /**
     * Month-end plan 41 (2026-02); flows 51 (org 11, unconfirmed), 52 (org 11, confirmed), 53 (org 12), one row each.
     * Task set 10 holds tasks 12, 13 (after 12) and disabled 14; org 11 has main book type 61 and book type 62;
     * template 31 gives task 12 execution group 81 (users 3 main, 4); org 11's default executor is user 2.
     */
    private static void data() {
        // In the template entries, task 12 runs from day offset -1 at 3600 s to offset 0 at 7200
        // s, and task 13 from offset 1 at 60 s to offset 2 at 120 s. Pretask row 36 makes task 12
        // the predecessor of task 13.
        sql("INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'U1', '甲'), (2, 'U2', '乙'), (3, 'U3', '丙'), (4, 'U4', '丁')",
                "INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (11, 'O1', '华东公司', '1'), (12, 'O2', '华南公司', '1')",
                "INSERT INTO t_fcc_checkout_plan (fid, fnumber, fname, fmethod, fmonth) VALUES (41, 'P1', '2月结账', '1', '2026-02-01')",
                "INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowstatus, fflowdate) VALUES "
                        + "(51, 41, 11, 'A', '2026-02-02'), (52, 41, 11, 'B', '2026-02-01'), (53, 41, 12, 'A', '2026-02-01')",
                "INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, ftasknumberid) VALUES (501, 51, 1, 12), (502, 52, 1, 12), (503, 53, 1, 12)",
                "INSERT INTO t_fcc_bizsystem (fid, fnumber, fname, fstatus, ftype) VALUES (5, 'B1', '总账', 'C', 'bd_accountbookstype')",
                "INSERT INTO t_bd_accountbookstype (fid, fnumber, fname, faccounttype) VALUES (61, 'BT1', '主账簿', '1'), (62, 'BT2', '副账簿', '2')",
                "INSERT INTO t_gl_accountbook (fid, fnumber, fname, forgid, fenable, fbookstypeid) VALUES (71, 'AB1', '账簿一', 11, '1', 62), (72, 'AB2', '账簿二', 11, '1', 61)",
                "INSERT INTO t_fcc_checkout_task (fid, fnumber, fname, ftasktype, fbizsystemid, flevel, fenable, fvirtualtaskid) VALUES "
                        + "(10, 'T10', '总账结账', '1', 5, 1, '1', 0), (12, 'T12', '凭证过账', '3', 5, 2, '1', 10), "
                        + "(13, 'T13', '期末结转', '3', 5, 2, '1', 10), (14, 'T14', '停用任务', '3', 5, 2, '0', 10)",
                "INSERT INTO t_fcc_checkout_user (fid, forgid) VALUES (95, 11)",
                "INSERT INTO t_fcc_checkout_members (fentryid, fid, fseq, fbusinesssystemid, fmemberid) VALUES (96, 95, 1, 5, 2)",
                "INSERT INTO t_fcc_checkout_execu_group (fid, fnumber, fname) VALUES (81, 'G1', '执行组')",
                "INSERT INTO t_fcc_checkout_execu_user (fid, fnumber, fexecugroupid) VALUES (91, 'E1', 81)",
                "INSERT INTO t_fcc_execu_org_entry (fentryid, fid, fseq, faccountorgid) VALUES (92, 91, 1, 11)",
                "INSERT INTO t_fcc_execu_user_detail (fdetailid, fentryid, fseq, fuserid, fmainduty) VALUES (93, 92, 1, 4, '0'), (94, 92, 2, 3, '1')",
                "INSERT INTO t_fcc_checkout_template (fid, fnumber, fname, fcheckouttype) VALUES (31, 'M1', '月结模板', '1')",
                "INSERT INTO t_fcc_template_entry (fentryid, fid, fseq, ftaskid, fexecugroupid, fstartdate, fenddate, fstarttime, fendtime) VALUES "
                        + "(32, 31, 1, 10, 0, 0, 0, 0, 0), (33, 31, 2, 12, 81, -1, 0, 3600, 7200), (34, 31, 3, 13, 0, 1, 2, 60, 120), (35, 31, 4, 14, 0, 0, 0, 0, 0)",
                "INSERT INTO t_fcc_template_pretasks (fpkid, fentryid, fbasedataid) VALUES (36, 34, 12)");
    }

    private static List<String> strings(String sql) {
        // Renders each row's values as a list string such as "[61, 3]", so expected strings follow
        // column order.
        return rows(sql).stream().map(r -> r.values().toString()).toList();
    }

    private static OperationResult assign() {
        // Passes all three variables the operation reads; the last test drops template to show
        // that it is required.
        return run("fcc_checkout_template", "assign", 31L, "org=[11]", "plan=41", "template=31");
    }

    @Test
    void monthEndAssignRebuildsTheUnconfirmedFlowPerBookType() {
        data();
        // a predecessor record of an earlier assignment to flow 51
        sql("INSERT INTO t_fcc_checkout_pretasks (fid, fflowid, ftaskrowid) VALUES (37, 51, 501)");

        // Main book type 61 is laid out before 62 even though book 71, of type 62, has the lower
        // id. Every row takes executor 2, and only task 12 takes main duty 3, from group 81.
        assertTrue(assign().isSuccess());

        // Offsets count days from the plan month's last day, 2026-02-28. Task 12's -1 at 3600 s
        // gives 2026-02-27 01:00, and its 0 at 7200 s gives 2026-02-28 02:00. Task 13's 1 at 60 s
        // and 2 at 120 s give 2026-03-01 00:01 and 2026-03-02 00:02.
        String t12 = "2026-02-27 01:00:00.0, 2026-02-28 02:00:00.0", t13 = "2026-03-01 00:01:00.0, 2026-03-02 00:02:00.0";
        // task, business org, book type, executor, main-duty executor, start, end, parent's task and book type
        assertEquals(List.of("[10, 11, 61, 2, 0, null, null, null, null]", "[12, 11, 61, 2, 3, " + t12 + ", 10, 61]",
                        "[13, 11, 61, 2, 0, " + t13 + ", 10, 61]", "[10, 11, 62, 2, 0, null, null, null, null]",
                        "[12, 11, 62, 2, 3, " + t12 + ", 10, 62]", "[13, 11, 62, 2, 0, " + t13 + ", 10, 62]"),
                strings("SELECT e.ftasknumberid, e.febizorgid, e.fbizbooktypeid, e.fexecutorid, e.fmaindutytor, e.fstarttime, e.fendtime, "
                        + "p.ftasknumberid pt, p.fbizbooktypeid pb FROM t_fcc_checkflow_det_entry e LEFT JOIN t_fcc_checkflow_det_entry p "
                        + "ON p.fentryid = e.fparententryid WHERE e.fid = 51 ORDER BY e.fseq"));
        // Four task rows: tasks 12 and 13 for each of two book types. Set rows are not counted,
        // and disabled task 14 is absent.
        assertEquals(4, one("SELECT ftasknum FROM t_fcc_checkflow_detail WHERE fid = 51"));
        // Only task 12's rows carry execution users, 3 and 4 of group 81, once per book type.
        assertEquals(List.of("[61, 3]", "[61, 4]", "[62, 3]", "[62, 4]"), strings("SELECT e.fbizbooktypeid, x.fbasedataid FROM "
                + "t_fcc_planexecutionuserid x JOIN t_fcc_checkflow_det_entry e ON e.fentryid = x.fentryid ORDER BY 1, 2"));
        // each row of task 13 lists both rows of task 12 as predecessors
        assertEquals(List.of("[13, 61, 12, 61, 2, 2026-02-27 01:00:00.0]", "[13, 61, 12, 62, 5, 2026-02-27 01:00:00.0]",
                        "[13, 62, 12, 61, 2, 2026-02-27 01:00:00.0]", "[13, 62, 12, 62, 5, 2026-02-27 01:00:00.0]"),
                strings("SELECT r.ftasknumberid, r.fbizbooktypeid rb, d.ftaskid, d.fbizbooktypeid, o.fseq, d.fstarttime FROM t_fcc_checkout_pretasks c "
                        + "JOIN t_fcc_checkflow_det_entry r ON r.fentryid = c.ftaskrowid JOIN t_fcc_pretasks_detail d ON d.fid = c.fid "
                        + "JOIN t_fcc_checkflow_det_entry o ON o.fentryid = d.fothertaskid WHERE c.fflowid = 51 ORDER BY 2, 4"));
        // Earlier record 37 is gone, and two records remain, one per task 13 row. Values 2 and 5
        // are the positions of task 12's rows, and the start shown is the predecessor's 2026-02-27
        // 01:00.
        assertEquals(2L, one("SELECT COUNT(*) FROM t_fcc_checkout_pretasks WHERE fflowid = 51"));
        // the confirmed flow and the flow of another org keep their rows
        assertEquals(List.of("[502]", "[503]"), strings("SELECT fentryid FROM t_fcc_checkflow_det_entry WHERE fid IN (52, 53) ORDER BY 1"));
    }

    @Test
    void dayEndAssignRebuildsTheLatestFlowWithDayTimes() {
        data();
        // Switching plan and template to day-end and deleting book 71 leaves book type 61 only.
        // Flow 54 of org 11 is dated 2026-02-01, earlier than flow 51.
        sql("UPDATE t_fcc_checkout_plan SET fmethod = '2'", "UPDATE t_fcc_checkout_template SET fcheckouttype = '2'",
                "DELETE FROM t_gl_accountbook WHERE fid = 71",
                "INSERT INTO t_fcc_checkflow_detail (fid, fplanid, forgid, fflowstatus, fflowdate) VALUES (54, 41, 11, 'A', '2026-02-01')");

        assertTrue(assign().isSuccess());

        // Day-end rows keep the template's seconds as day times, with -1 on the set row and no
        // start timestamp.
        assertEquals(List.of("[10, -1, -1, null]", "[12, 3600, 7200, null]", "[13, 60, 120, null]"), strings(
                "SELECT ftasknumberid, fstartdaytime, fenddaytime, fstarttime FROM t_fcc_checkflow_det_entry WHERE fid = 51 ORDER BY fseq"));
        // With one book type there is a single predecessor detail, which copies task 12's day
        // times.
        assertEquals(List.of("[12, 3600, 7200]"), strings("SELECT ftaskid, fstartdaytime, fenddaytime FROM t_fcc_pretasks_detail"));
        // Flow 54 is older than flow 51 and is left without rows.
        assertEquals(0L, one("SELECT COUNT(*) FROM t_fcc_checkflow_det_entry WHERE fid = 54"));
    }

    @Test
    void aMissingVariableCancelsTheAssignment() {
        data();

        // The template variable is left out here.
        OperationResult result = run("fcc_checkout_template", "assign", 31L, "org=[11]", "plan=41");

        assertFalse(result.isSuccess());
        // The failure carries no message, and flow 51 keeps its single seeded row, so nothing was
        // rebuilt.
        assertNull(result.getMessage());
        assertEquals(1L, one("SELECT COUNT(*) FROM t_fcc_checkflow_det_entry WHERE fid = 51"));
    }
}
