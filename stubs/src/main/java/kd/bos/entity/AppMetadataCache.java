// Stand-in for the host platform: AppMetadataCache (class).
package kd.bos.entity;

public class AppMetadataCache {
    /** The application of the given number; here its id is its number. */
    public static AppInfo getAppInfo(String appNumber) {
        AppInfo info = new AppInfo();
        info.setId(appNumber);
        info.setNumber(appNumber);
        return info;
    }
}
