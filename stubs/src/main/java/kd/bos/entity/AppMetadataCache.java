// Stand-in for the host platform: AppMetadataCache, application metadata by number (here an application's id is its number).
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
