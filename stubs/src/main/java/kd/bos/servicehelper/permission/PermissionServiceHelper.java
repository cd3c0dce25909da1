/*
 * Stand-in for the platform (not the real kd.bos API): org permissions: a user whose bos_user.isadmin is set holds all orgs; others hold the orgs of their stub_permorg rows for the entity and permission item.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        boolean admin = QueryServiceHelper.exists("bos_user",
                new QFilter[]{new QFilter("id", "=", userId), new QFilter("isadmin", "=", true)});
        List<Long> orgs = new ArrayList<>();
        if (admin) {
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
                orgs.add(org.getLong("id"));
            }
            return new HasPermOrgResult(true, orgs);
        }
        QFilter filter = new QFilter("user", "=", userId).and("entitynumber", "=", entityNum).and("permitem", "=", permItemId);
        for (DynamicObject row : QueryServiceHelper.query("stub_permorg", "org", new QFilter[]{filter})) {
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(false, orgs);
    }
}
