// Stand-in for the host platform: the licence check of the platform's product licences. There is no licence server here, so every check answers "not licensed".
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    /**
     * Whether the tenant holds the licence of the named product group: always false here.
     */
    public static boolean checkLicense(String licenseGroup) {
        return false;
    }
}
