/*
 * Runs save, disable and enable on checkout tasks. The tests check that save fills a task's level,
 * drops prerequisites that point outside a task's own services, clears a manual task's services
 * and refuses services that depend on each other. Disable and enable cascade down a task-set tree.
 */
package kd.fi.fcc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fcc.FccTestCase;

class CheckOutTaskTest extends FccTestCase {

    /** Services 1 (S1), 2 (S2), 3 (S3); task set 10 at the top, set 11 in 10, task 12 in 11. */
    private static void tasks() {
        // Task 12 is seeded with flevel 0, so a later value of 3 can only come from save.
        sql("INSERT INTO t_fcc_taskstatesvcreg (fid, fnumber, fname, fissyspreset) VALUES (1, 'S1', '服务一', '0'), (2, 'S2', '服务二', '0'), (3, 'S3', '服务三', '0')",
                "INSERT INTO t_fcc_checkout_task (fid, fnumber, fname, ftasktype, fvirtualtaskid, flevel, fenable) VALUES "
                        + "(10, 'T10', '总账结账', '1', 0, 1, '1'), (11, 'T11', '凭证处理', '1', 10, 2, '1'), (12, 'T12', '凭证过账', '3', 11, 0, '1')");
    }

    @Test
    void saveFillsTheLevelAndPrunesPrerequisitesOfRemovedServices() {
        tasks();
        // task 12 lists services 1 and 2; service 2 names 1 and 3 as prerequisites, 3 is not in its entry
        // but in that of task 13, saved in the same call ahead of it
        sql("INSERT INTO t_fcc_checkout_task (fid, fnumber, fname, ftasktype, fvirtualtaskid, flevel, fenable) VALUES (13, 'T13', '其他任务', '3', 0, 1, '1')",
                "INSERT INTO t_fcc_checkout_task_entry (fentryid, fid, fseq, fserviceid) VALUES (100, 12, 1, 1), (101, 12, 2, 2), (102, 13, 1, 3)",
                "INSERT INTO t_fcc_task_preservice (fpkid, fentryid, fbasedataid) VALUES (200, 101, 1), (201, 101, 3)");

        // Task 13 is saved in the same call and ahead of task 12, so service 3 is in the batch
        // while task 12 is processed.
        assertTrue(run("fcc_checkout_task", "save", new Object[]{13L, 12L}).isSuccess());

        // getTaskLevel gives 3 for set 11: level 1 becomes 2 at set 11, whose parent 10 makes it
        // 3, and the parent 0 of set 10 ends the walk.
        assertEquals(3, one("SELECT flevel FROM t_fcc_checkout_task WHERE fid = 12"));
        // Prerequisite 3 is dropped because task 12's own entry lacks service 3, even though task
        // 13 in the same batch lists it. Prerequisite 1 stays.
        assertEquals(List.of(1L), rows("SELECT fbasedataid FROM t_fcc_task_preservice WHERE fentryid = 101").stream().map(r -> r.get("fbasedataid")).toList());
    }

    @Test
    void saveClearsTheServicesOfAManualTask() {
        tasks();
        // Type '2' is a manual task, and save removes its service rows.
        sql("UPDATE t_fcc_checkout_task SET ftasktype = '2' WHERE fid = 12",
                "INSERT INTO t_fcc_checkout_task_entry (fentryid, fid, fseq, fserviceid) VALUES (100, 12, 1, 1)");

        assertTrue(run("fcc_checkout_task", "save", 12L).isSuccess());

        assertEquals(0L, one("SELECT COUNT(*) FROM t_fcc_checkout_task_entry WHERE fid = 12"));
    }

    @Test
    void saveRefusesServicesWhosePrerequisitesLeadBackToThem() {
        tasks();
        // Service 1 names 2 and service 2 names 1. The graph is 1→[2], 2→[1], 3→[]. hasCycle(1)
        // pushes 2, and expanding 2 pushes 1, which matches. Service 3 has nothing to push, so it
        // gives false.
        sql("INSERT INTO t_fcc_checkout_task_entry (fentryid, fid, fseq, fserviceid) VALUES (100, 12, 1, 1), (101, 12, 2, 2), (102, 12, 3, 3)",
                "INSERT INTO t_fcc_task_preservice (fpkid, fentryid, fbasedataid) VALUES (200, 100, 2), (201, 101, 1)");

        OperationResult result = run("fcc_checkout_task", "save", 12L);

        assertFalse(result.isSuccess());
        // One error per service that lies in the cycle, in entry order, so the message for service
        // 1 comes first.
        assertEquals(2, messages(result).size());
        assertTrue(messages(result).get(0).contains("服务一"));
        assertTrue(messages(result).get(1).contains("服务二"));
    }

    @Test
    void disablingATaskSetDisablesAllItsDescendants() {
        tasks();
        // Task 13 sits at the top, outside set 10, so the cascade must leave it enabled.
        sql("INSERT INTO t_fcc_checkout_task (fid, fnumber, fname, ftasktype, fvirtualtaskid, fenable) VALUES (13, 'T13', '其他任务', '3', 0, '1')");

        assertTrue(run("fcc_checkout_task", "disable", new Object[]{10L}).isSuccess());
        // Ordered by fid: set 10, then its child 11 and grandchild 12 are disabled, while 13 keeps
        // '1'.
        assertEquals(List.of("0", "0", "0", "1"), rows("SELECT fenable FROM t_fcc_checkout_task ORDER BY fid").stream().map(r -> r.get("fenable")).toList());

        assertTrue(run("fcc_checkout_task", "enable", new Object[]{11L}).isSuccess());
        // Enabling 11 reaches its child 12 but not its parent 10.
        assertEquals(List.of("0", "1", "1", "1"), rows("SELECT fenable FROM t_fcc_checkout_task ORDER BY fid").stream().map(r -> r.get("fenable")).toList());
    }
}
