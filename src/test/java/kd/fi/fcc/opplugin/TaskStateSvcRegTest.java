/*
 * Checks that save and delete of task state service registrations succeed on ordinary records and
 * are refused for records flagged as system preset.
 */
package kd.fi.fcc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.FccTestCase;

class TaskStateSvcRegTest extends FccTestCase {

    @Test
    void saveWritesANewRegistrationAndRefusesAPresetOne() {
        // Record 2 has fissyspreset '1', which marks it as preset for both save and delete.
        sql("INSERT INTO t_fcc_taskstatesvcreg (fid, fnumber, fname, fissyspreset) VALUES (2, 'S2', '预置服务', '1')");
        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("fcc_taskstatesvcreg");
        reg.set("number", "S1");
        reg.set("name", "凭证检查");

        // The new object is passed itself rather than by id, and it is stored under number S1.
        assertTrue(run("fcc_taskstatesvcreg", "save", new Object[]{reg}).isSuccess());
        assertEquals("凭证检查", one("SELECT fname FROM t_fcc_taskstatesvcreg WHERE fnumber = 'S1'"));

        OperationResult preset = run("fcc_taskstatesvcreg", "save", 2L);
        assertFalse(preset.isSuccess());
        assertEquals(List.of("系统预置数据不可修改。"), messages(preset));
    }

    @Test
    void deleteRemovesARegistrationButNotAPresetOne() {
        sql("INSERT INTO t_fcc_taskstatesvcreg (fid, fnumber, fname, fissyspreset) VALUES (1, 'S1', '凭证检查', '0'), (2, 'S2', '预置服务', '1')");

        OperationResult result = run("fcc_taskstatesvcreg", "delete", new Object[]{1L, 2L});

        // Only preset record 2 draws a message. Record 1 is deleted in the same call, so only
        // record 2 remains.
        assertEquals(List.of("系统预置数据不可删除。"), messages(result));
        assertEquals(List.of(2L), rows("SELECT fid FROM t_fcc_taskstatesvcreg").stream().map(r -> r.get("fid")).toList());
    }
}
