// Stand-in for the host platform: DateUtils (class).
package kd.bos.login.utils;

public class DateUtils {
}
