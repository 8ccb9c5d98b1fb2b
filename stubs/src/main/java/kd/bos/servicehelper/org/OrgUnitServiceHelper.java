// Stand-in for the host platform: organisation look-ups over bos_org.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.org.model.OrgQueryType;
import kd.bos.servicehelper.user.UserServiceHelper;

public class OrgUnitServiceHelper {

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return new OrgTree().subordinates(orgIds, includeSelf);
    }

    public static List<Long> getAllSuperiorOrgs(String orgFunc, long orgId) {
        return new OrgTree().superiors(orgId);
    }

    /** Direct superior only. */
    public static List<Long> getSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> all = new OrgTree().superiors(orgId);
        return all.isEmpty() ? all : new ArrayList<>(all.subList(0, 1));
    }

    public static long getRootOrgId() {
        return new OrgTree().root();
    }

    /** SUPERIOR_OF_USER_MAIN_JOB: the department of the user's main job and all orgs above it. */
    public static void getOrg(long orgId, long userId, OrgQueryType type, List<Long> result) {
        if (type == OrgQueryType.SUPERIOR_OF_USER_MAIN_JOB) {
            long dept = UserServiceHelper.getUserMainOrgId(userId);
            if (dept != 0L) {
                result.add(dept);
                result.addAll(new OrgTree().superiors(dept));
            }
        }
    }
}
