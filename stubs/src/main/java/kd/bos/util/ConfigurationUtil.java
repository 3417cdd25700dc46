// Stand-in for the host platform: ConfigurationUtil, the platform's configuration: read from the Java system properties.
package kd.bos.util;

public class ConfigurationUtil {
    public static String getString(String key) {
        return System.getProperty(key);
    }
}
