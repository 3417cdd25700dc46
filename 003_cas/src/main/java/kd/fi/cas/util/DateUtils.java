/*
 * Static date helpers on java.util.Calendar in the JVM default time zone: truncating to midnight,
 * shifting by days, months or seconds, finding month boundaries, comparing days and formatting or
 * parsing. Day-level methods go through truncateDate and the shifting methods through the private
 * add, and both build their Calendar with toCalendar. Methods that test for null return null or
 * false; others, such as getBeforeDate, getDiffDays and getYear, need non-null arguments.
 */
package kd.fi.cas.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 86,400,000 ms, used as a fixed day length by getDataFormat and getDiffDays.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * 当天零点
     */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /**
     * 去掉时分秒
     */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = toCalendar(date);
        // HOUR_OF_DAY zeroes the 24-hour field; HOUR would only reset the hour within AM or PM and
        // leave an afternoon time at 12:00.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 取当天的开始(00:00:00)或结束(23:59:59)时刻
     *
     * @param isBegin true取开始，false取结束
     */
    public static Date getDataFormat(Date date, boolean isBegin) {
        if (date == null) {
            return null;
        }
        Date begin = truncateDate(date);
        // Midnight plus one day minus one second: 2020-03-04 15:20 gives 2020-03-04 23:59:59.000.
        return isBegin ? begin : new Date(begin.getTime() + DAY_MILLIS - 1000);
    }

    /**
     * 按格式输出，日期为空时为null
     */
    public static String formatString(Date date, String pattern) {
        // A new SimpleDateFormat per call, since that class keeps parse state and is not
        // thread-safe.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date, String pattern) {
        return formatString(date, pattern);
    }

    /**
     * 按格式解析，为空或无法解析时为null
     */
    public static Date stringToDate(String str, String pattern) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        try {
            // SimpleDateFormat is lenient by default, so with yyyy-MM-dd the text 2020-13-01 rolls
            // over to 2021-01-01 rather than failing, and text after a full match is ignored.
            return new SimpleDateFormat(pattern).parse(str.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 加减天数
     */
    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * 加减月数
     */
    public static Date addMonth(Date date, int months) {
        // Calendar clamps the day to the target month, e.g. 2020-03-31 minus one month gives
        // 2020-02-29.
        return add(date, Calendar.MONTH, months);
    }

    /**
     * 之后第days天
     */
    public static Date getNextDay(Date date, int days) {
        return addDay(date, days);
    }

    /**
     * 之前第days天
     */
    public static Date getLastDay(Date date, int days) {
        return addDay(date, -days);
    }

    /**
     * 之前第days天
     */
    public static Date getFrontDay(Date date, int days) {
        return addDay(date, -days);
    }

    /**
     * 之前第months个月的同一天；months为负数时向后
     */
    public static Date getPreMonth(Date date, int months) {
        return addMonth(date, -months);
    }

    /**
     * 加减秒数
     */
    public static Date getNextSeconds(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    /**
     * 两个日期中较早的一个
     */
    public static Date getBeforeDate(Date date1, Date date2) {
        // Equal dates return date1; a null argument throws NullPointerException.
        return date1.after(date2) ? date2 : date1;
    }

    /**
     * 集合中早于date的最近日期，没有更早的日期时为date本身
     */
    public static Date preDate(Collection<Date> dates, Date date) {
        Date pre = null;
        for (Date d : dates) {
            // Keeps the latest element strictly before date and skips nulls: {3-01, 3-05, 3-10}
            // with 3-05 gives 3-01; with 3-01 nothing is earlier, so 3-01 itself is returned.
            if (d != null && d.before(date) && (pre == null || d.after(pre))) {
                pre = d;
            }
        }
        return pre == null ? date : pre;
    }

    /**
     * 两个日期相差的天数，含首尾两天：同一天为1，结束早于开始时不大于0
     */
    public static int getDiffDays(Date begin, Date end) {
        long diff = truncateDate(end).getTime() - truncateDate(begin).getTime();
        // Rounding absorbs an hour's drift across a daylight-saving change. E.g. 3-01 to 3-03 is 2
        // days, +1 gives 3; an end one day before begin gives -1+1 = 0.
        return (int) Math.round((double) diff / DAY_MILLIS) + 1;
    }

    /**
     * 开始到结束(含)的每一天
     */
    public static List<Date> getDates(Date begin, Date end) {
        List<Date> dates = new ArrayList<>();
        Date endDay = truncateDate(end);
        // Steps one day at a time from midnight of begin until past midnight of end: 3-01 to 3-03
        // yields three dates, and a begin after end yields an empty list.
        for (Date d = truncateDate(begin); !d.after(endDay); d = addDay(d, 1)) {
            dates.add(d);
        }
        return dates;
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        return truncateDate(date1).getTime() == truncateDate(date2).getTime();
    }

    public static boolean isSameMonth(Date date1, Date date2) {
        // isSameYear runs first: it returns false on null before getMonth is reached, and a month
        // match alone would confuse March 2020 with March 2021.
        return isSameYear(date1, date2) && getMonth(date1) == getMonth(date2);
    }

    public static boolean isSameYear(Date date1, Date date2) {
        return date1 != null && date2 != null && getYear(date1) == getYear(date2);
    }

    public static int getYear(Date date) {
        return toCalendar(date).get(Calendar.YEAR);
    }

    /**
     * 月份，1-12
     */
    public static int getMonth(Date date) {
        // Calendar.MONTH counts January as 0.
        return toCalendar(date).get(Calendar.MONTH) + 1;
    }

    /**
     * 日期键，形如 2020-03-04
     */
    public static String getMonthDay(Date date) {
        return formatString(date, "yyyy-MM-dd");
    }

    /**
     * 该年1月1日
     */
    public static Date getYearFirst(int year) {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time that getInstance filled in, so the result is exactly
        // midnight.
        cal.clear();
        cal.set(year, Calendar.JANUARY, 1);
        return cal.getTime();
    }

    /**
     * 当月第一天
     */
    public static Date getMinMonthDate(Date date) {
        return getFirstDateOfMonth(date);
    }

    /**
     * 当月第一天
     */
    public static Date getFirstDateOfMonth(Date date) {
        return getFirstDateOfAnyMonth(date, 0);
    }

    /**
     * 当月最后一天
     */
    public static Date getLastDateOfMonth(Date date) {
        return getLastDateOfAnyMonth(date, 0);
    }

    /**
     * 相隔months个月的那个月的第一天
     */
    public static Date getFirstDateOfAnyMonth(Date date, int months) {
        // Months may be negative: 2020-03-15 with -1 gives 2020-02-01 00:00.
        Calendar cal = toCalendar(truncateDate(date));
        cal.add(Calendar.MONTH, months);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * 相隔months个月的那个月的最后一天
     */
    public static Date getLastDateOfAnyMonth(Date date, int months) {
        Calendar cal = toCalendar(truncateDate(date));
        cal.add(Calendar.MONTH, months);
        // The maximum is read after the shift: 2020-01-31 with +1 is clamped to Feb 29 and stays
        // there, since 2020 has 29 days in February.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /**
     * The time of day is kept and Calendar carries overflow into larger fields, e.g. 2020-12-31
     * plus one day is 2021-01-01.
     */
    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar cal = toCalendar(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    private static Calendar toCalendar(Date date) {
        // getInstance uses the default zone and locale, so every result here depends on the JVM's
        // time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
}
