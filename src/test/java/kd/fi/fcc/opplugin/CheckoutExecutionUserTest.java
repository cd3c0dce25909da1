/*
 * Checks the execution-user bill. Batch import keeps only rows whose every accounting org the
 * current user may add, and reports the first refused org of each failing row. Save demands at
 * least one org row, an org on each row, executors for each org and a main-duty executor among
 * them. Each test seeds users, orgs and permission rows by SQL, runs the operation and reads the
 * tables back.
 */
package kd.fi.fcc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.fi.fcc.FccTestCase;

class CheckoutExecutionUserTest extends FccTestCase {

    /** User 1 (current) may add for org 11 only; users 5, 6; orgs 11, 12, 13. */
    @BeforeEach
    void usersAndOrgs() {
        // Org 12's permission row is for the transfer entity, not this one, so for this bill user
        // 1 holds rights to org 11 alone and to org 13 not at all.
        sql("INSERT INTO t_sec_user (fid, fnumber, fname, fisadmin) VALUES (1, 'admin', '管理员', '0'), (5, 'u5', '张三', '0'), (6, 'u6', '李四', '0')",
                "INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (11, 'O1', '华东公司', '1'), (12, 'O2', '华南公司', '1'), (13, 'O3', '华北公司', '1')",
                "INSERT INTO t_stub_permorg (fid, fuserid, forgid, fentitynumber, fpermitem) VALUES (1, 1, 11, 'fcc_checkout_execu_user', '47156aff000000ac'), "
                        + "(2, 1, 12, 'fcc_task_transfer', '47156aff000000ab')");
    }

    @Test
    void importSavesRowsOfPermittedOrgsAndDropsTheOthers() throws Exception {
        // row 2 names the permitted org 11 and the forbidden orgs 12 and 13: dropped once, with one message
        JSONArray rows = JSONArray.parseArray("[{'number': 'E1', 'account_org_entity': [{'accountorg': {'number': 'O1'}, "
                + "'execu_user_entity': [{'user': {'number': 'u5'}, 'mainduty': true}]}]}, "
                + "{'number': 'E2', 'account_org_entity': [{'accountorg': {'number': 'O1'}}, {'accountorg': {'number': 'O2'}}, {'accountorg': {'number': 'O3'}}]}]");

        ImportLogger log = BatchImportPlugin.importRows("fcc_checkout_execu_user", rows);

        // Row E2 lists orgs 11, 12 and 13 but yields a single message naming only 华南公司, the first
        // refused org, and counts as one failure.
        assertEquals(List.of("2: 当前用户没有“华南公司”核算组织的结账执行人员的新增权限，导入失败。"), log.getMessages());
        assertEquals(1, log.getFailed());
        // The single expected tuple shows that E2's permitted org 11 was not saved either, and
        // that mainduty true is stored as '1'.
        assertEquals(List.of(List.of("E1", 11L, 5L, "1")), rows("SELECT h.fnumber, o.faccountorgid, u.fuserid, u.fmainduty FROM t_fcc_checkout_execu_user h "
                + "JOIN t_fcc_execu_org_entry o ON o.fid = h.fid JOIN t_fcc_execu_user_detail u ON u.fentryid = o.fentryid").stream().map(r -> List.copyOf(r.values())).toList());
    }

    @Test
    void saveAcceptsOrgRowsWithExecutorsAndAMainDutyExecutor() {
        sql("INSERT INTO t_fcc_checkout_execu_user (fid, fnumber) VALUES (30, 'E1')",
                "INSERT INTO t_fcc_execu_org_entry (fentryid, fid, fseq, faccountorgid) VALUES (40, 30, 1, 11)",
                "INSERT INTO t_fcc_execu_user_detail (fdetailid, fentryid, fseq, fuserid, fmainduty) VALUES (50, 40, 1, 5, '0'), (51, 40, 2, 6, '1')");

        // Executor 5 is not main duty and executor 6 is, so one main-duty executor per org
        // suffices.
        assertTrue(run("fcc_checkout_execu_user", "save", 30L).isSuccess());
    }

    @Test
    void saveRefusesNoOrgRowsAndOrgRowsWithoutOrgExecutorsOrMainDuty() {
        // 31 has no org rows; 32 has a row without org, org 11 without executors, org 12 without main duty, org 13 complete
        sql("INSERT INTO t_fcc_checkout_execu_user (fid, fnumber) VALUES (31, 'E1'), (32, 'E2')",
                "INSERT INTO t_fcc_execu_org_entry (fentryid, fid, fseq, faccountorgid) VALUES (40, 32, 1, 0), (41, 32, 2, 11), (42, 32, 3, 12), (43, 32, 4, 13)",
                "INSERT INTO t_fcc_execu_user_detail (fdetailid, fentryid, fseq, fuserid, fmainduty) VALUES (50, 40, 1, 5, '1'), (51, 42, 1, 5, '0'), (52, 42, 2, 6, '0'), (53, 43, 1, 6, '1')");

        // Bill 31 and bill 32's org-0 row give the same no-org message; row 40 has an executor yet
        // still counts as having no org. Org 13 is complete and adds nothing, so four messages
        // come out in bill and then row order.
        assertEquals(List.of("请先选择“核算组织”。", "请先选择“核算组织”。", "核算组织“华东公司”未添加执行人员。", "核算组织“华南公司”执行人员必须有主责人，请选择。"),
                messages(run("fcc_checkout_execu_user", "save", new Object[]{31L, 32L})));
    }
}
