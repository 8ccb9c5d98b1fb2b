// Stand-in for the host platform: organisation view look-ups over bos_org.
package kd.bos.servicehelper.org;

public class OrgViewServiceHelper {

    /** True when orgId lies below parentOrgId. */
    public static boolean isSubOrg(String viewType, long orgId, long parentOrgId) {
        return new OrgTree().superiors(orgId).contains(parentOrgId);
    }
}
