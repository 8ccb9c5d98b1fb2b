// Stand-in for the host platform: permission checks over the host's granted permissions, entity
// perm_userperm (user -> bos_user, appid, entitynumber, permitemid), one row per granted item. The
// host's administrator (the user numbered "administrator", whom the start signs in as) holds every permission.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static boolean hasSpecificPerm(long userId, String appId, String entityNumber, String permItemId) {
        if (QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("id", "=", userId),
            new QFilter("number", "=", "administrator")})) {
            return true;
        }
        return QueryServiceHelper.exists("perm_userperm", new QFilter[]{
            new QFilter("user", "=", userId),
            new QFilter("appid", "=", appId),
            new QFilter("entitynumber", "=", entityNumber),
            new QFilter("permitemid", "=", permItemId)});
    }
}
