// Stand-in for the host platform: answer of a licence check.
package kd.bos.servicehelper.license;

public class LicenseCheckResult {
    private final Boolean hasLicense;

    public LicenseCheckResult(Boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }
}
