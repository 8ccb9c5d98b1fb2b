// Stand-in for the host platform: organisation look-ups over bos_org.
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgServiceHelper {

    public static List<Long> getSuperiorOrgs(long orgId) {
        return OrgUnitServiceHelper.getSuperiorOrgs(null, orgId);
    }

    public static List<Long> getAllSubordinateOrgs(List<Long> orgIds, boolean includeSelf) {
        return new OrgTree().subordinates(orgIds, includeSelf);
    }
}
