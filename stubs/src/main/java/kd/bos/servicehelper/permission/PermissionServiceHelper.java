// Stand-in for the host platform: permission checks over the host's granted permissions, entity
// perm_userperm (user -> bos_user, appid, entitynumber, permitemid), one row per granted item.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static boolean hasSpecificPerm(long userId, String appId, String entityNumber, String permItemId) {
        return QueryServiceHelper.exists("perm_userperm", new QFilter[]{
            new QFilter("user", "=", userId),
            new QFilter("appid", "=", appId),
            new QFilter("entitynumber", "=", entityNumber),
            new QFilter("permitemid", "=", permItemId)});
    }
}
