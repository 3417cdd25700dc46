// Stand-in for the host platform: KDDateUtils, date text of the platform ("yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss").
package kd.bos.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class KDDateUtils {

    public static Date parseDate(String text) {
        return parse(text, "yyyy-MM-dd");
    }

    public static Date parseDateTime(String text) {
        return parse(text, "yyyy-MM-dd HH:mm:ss");
    }

    private static Date parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date (" + pattern + "): " + text, e);
        }
    }
}
