// Stand-in for the host platform: DateUtils, a date helper (minutes since a time).
package kd.bos.login.utils;

public class DateUtils {
    /** Whole minutes from the given time until now. */
    public static long pastMinutes(java.util.Date date) {
        return (System.currentTimeMillis() - date.getTime()) / 60000L;
    }
}
