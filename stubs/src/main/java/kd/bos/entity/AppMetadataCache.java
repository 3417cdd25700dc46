// Stand-in for the host platform: AppMetadataCache, application metadata by number (an application's id is its number, but for those whose ids the project names).
package kd.bos.entity;

import java.util.Collections;
import java.util.Map;

public class AppMetadataCache {
    /** The ids the project names for applications (SystemParameterHelper's CDM_APP_ID), by number. */
    private static final Map<String, String> IDS = Collections.singletonMap("cdm", "0=GV6L3QZ3D+");

    /** The application of the given number; its id is the one the project names, else its number. */
    public static AppInfo getAppInfo(String appNumber) {
        AppInfo info = new AppInfo();
        info.setId(IDS.getOrDefault(appNumber, appNumber));
        info.setNumber(appNumber);
        return info;
    }
}
