// Stand-in for the host platform: ConfigurationUtil (class).
package kd.bos.util;

public class ConfigurationUtil {
}
