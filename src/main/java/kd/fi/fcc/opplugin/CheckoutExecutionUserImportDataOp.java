/*
 * Batch import of checkout execution users that enforces org permission before the standard save.
 * Unless the current user has permission on all orgs, each imported row's accounting org numbers
 * are collected from account_org_entity.accountorg and looked up in bos_org. A row that references
 * an org outside the permitted set is logged, marked failed and removed through the shared list
 * iterator. Whatever rows remain go to super.save.
 */
package kd.fi.fcc.opplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 核算组织结账执行维护
 */
public class CheckoutExecutionUserImportDataOp extends BatchImportPlugin {

    @Override
    protected ApiResult save(List<ImportBillData> rowDataList, ImportLogger logger) {
        ListIterator<ImportBillData> iterator = rowDataList.listIterator();
        // Fetches the orgs on which the current user holds the given permission item for
        // fcc_checkout_execu_user.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10",
                "fcc", "fcc_checkout_execu_user", "47156aff000000ac");
        // With permission on all orgs, no row is checked.
        if (!result.hasAllOrgPerm()) {
            List<Long> permOrgIds = result.getHasPermOrgs();
            while (iterator.hasNext()) {
                ImportBillData next = iterator.next();
                // The iterator is passed down so that a failing row can be removed while the list
                // is being walked.
                ValidatorData(next, iterator, permOrgIds, logger);
            }
        }
        return super.save(rowDataList, logger);
    }

    public void ValidatorData(ImportBillData data, ListIterator<ImportBillData> iterator, List<Long> permOrgIds, ImportLogger logger) {
        JSONObject jsonObject = data.getData();
        JSONArray accountOrgEntitys = jsonObject.getJSONArray("account_org_entity");
        // Rows without account org entries are not checked and are imported as they are.
        if (accountOrgEntitys == null || accountOrgEntitys.size() <= 0) {
            return;
        }
        Set<String> accountOrgNumbers = new HashSet<>(16);
        for (Object o : accountOrgEntitys) {
            // Entries that are not JSON objects, or that lack an accountorg object, are skipped.
            if (!(o instanceof JSONObject)) {
                continue;
            }
            JSONObject accountOrgEntity = (JSONObject) o;
            Object accountOrgObj = accountOrgEntity.get("accountorg");
            if (!(accountOrgObj instanceof JSONObject)) {
                continue;
            }
            JSONObject accountOrg = (JSONObject) accountOrgObj;
            // Collecting into a set removes duplicate org numbers before the query.
            accountOrgNumbers.add(accountOrg.getString("number"));
        }
        if (accountOrgNumbers.size() <= 0) {
            return;
        }
        QFilter qFilter = new QFilter("number", "in", accountOrgNumbers);
        DynamicObjectCollection accountOrgs = QueryServiceHelper.query("bos_org",
                "id,number,name", new QFilter[]{qFilter});
        // Numbers that match no bos_org record cannot be checked, so such rows pass.
        if (accountOrgs == null || accountOrgs.size() <= 0) {
            return;
        }
        for (DynamicObject accountOrg : accountOrgs) {
            // Any one org outside the permitted list fails the whole row.
            if (!permOrgIds.contains(accountOrg.getLong("id"))) {
                String orgName = accountOrg.getString("name");
                String tip = ResManager.loadKDString("当前用户没有“%s”核算组织的结账执行人员的新增权限，导入失败。",
                        "CheckoutExecutionUserImportDataOp_0", "bd-assistant-formplugin", new Object[]{orgName});
                // The error is logged against the row's start index.
                fail(data.getStartIndex(), iterator, logger, tip);
                // 当前行已移除，不能再次移除
                break;
            }
        }
    }

    /**
     * Logs the message, marks the import as failed, then removes the element last returned by
     * next(). It must therefore be called at most once per row.
     */
    void fail(int startIndex, Iterator<ImportBillData> iterator, ImportLogger logger, String errMsg) {
        logger.log(startIndex, errMsg);
        logger.fail();
        iterator.remove();
    }

}
