// Stand-in for the host platform: licence checks. No licence is held here, so every check
// answers that the group is not licensed.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE);
    }
}
