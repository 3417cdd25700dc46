// Stand-in for the host platform: UserConfigServiceHelper, a user's saved settings by key, kept in memory.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    /** The setting, null when none was saved. */
    public static String getSetting(long userId, String key) {
        return SETTINGS.get(userId + "|" + key);
    }

    public static void setSetting(long userId, String key, String value) {
        SETTINGS.put(userId + "|" + key, value);
    }
}
