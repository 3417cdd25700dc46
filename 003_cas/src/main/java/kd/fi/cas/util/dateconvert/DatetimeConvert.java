/*
 * Parses a free-form date and/or time string into a DateTimeParserResult. toDatetime decides from
 * whitespace, the presence of letters or colons, or the digit count how to split the input, then
 * sends date text to toDate and time text to toTime, each of which picks a regex by the text's
 * shape. Missing parts become empty defaults; both parts must pass their check() before the result
 * is built and flagged date-only or time-only. Unrecognised input raises KDBizException with a
 * localized message; null or blank input returns null.
 */
package kd.fi.cas.util.dateconvert;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 日期时间识别算法类，无法识别时抛出KDBizException
 */
public class DatetimeConvert
{
    /**
     * Only static members are used; no instances are created.
     */
    private DatetimeConvert()
    {

    }

    /**
     * Used with find(), so the match can start inside the text, and the optional fraction and
     * trailing z are consumed but ignored.
     */
    private static Pattern hh_mm_ss = Pattern
            .compile(DatetimeConvert.HH_MM_SS);

    private static Pattern hhmmss = Pattern.compile(DatetimeConvert.HHMMSS);

    /**
     * This pattern is used to recognize times formatted as something like
     * 12:34:56.1234Z; the fractional part is matched but not used
     * 
     * <pre>
     * (?<hour>\d{1,2}) - must not allow more than 2 digts
     * (?::(?<minute>\d{1,2}))?  - minute could be omitted
     * (?::(?<second>\d{1,2}))?  - second could be omitted
     * (?:[.,](?<ns>\d{1,9}))?   - nanos
     * (?<zero>z)? - z may be omitted
     * </pre>
     */
    public static final String HH_MM_SS = "(?<hour>\\d{1,2})(?::(?<minute>\\d{1,2}))?(?::(?<second>\\d{1,2}))?(?:[.,](?<ns>\\d{1,9}))?(?<zero>z)?";
    /**
     * Every field is exactly two digits, so "123045" gives hour 12, minute 30, second 45; any
     * further digits go to ns, which toTime ignores.
     */
    public static final String HHMMSS = "(?<hour>\\d{2})(?<minute>\\d{2})?(?<second>\\d{2})?((?<ns>\\d{1,9}))?";

    private static Pattern yyyy_mm_dd = Pattern.compile(DatetimeConvert.YYYY_MM_DD);

    private static Pattern yyyymmdd = Pattern.compile(DatetimeConvert.YYYYMMDD);

    private static Pattern mmddyyyOrddmmyyy = Pattern
            .compile(DatetimeConvert.MMDDYYYORDDMMYYY);

    /**
     * These date patterns are anchored only at the end and are used with find(), so leading text
     * before the match is skipped.
     */
    public static final String YYYY_MM_DD = "(?<year>\\d{4})\\W{1}(?<month>\\d{1,2})\\W{1}(?<day>\\d{1,2})$";
    /**
     * Month and day take one or two digits, and backtracking splits the rest: "20200304" gives
     * 2020, 03, 04, while "2020114" gives 2020, 11, 4.
     */
    public static final String YYYYMMDD = "(?<year>\\d{4})(?<month>\\d{1,2})(?<day>\\d{1,2})$";
    /**
     * Groups are named day-then-month, but toDate may swap them depending on isDayFirst.
     */
    public static final String MMDDYYYORDDMMYYY = "(?<day>\\d{1,2})\\W{1}(?<month>\\d{1,2})\\W{1}(?<year>\\d{4})$";

    private static Pattern yyyymmddhhmmss = Pattern.compile(DatetimeConvert.YYYYMMDDHHMMSS);

    public static final String YYYYMMDDHHMMSS = "^(?<year>\\d{4})(?<month>\\d{2})(?<day>\\d{2})(?<hour>\\d{2})?(?<minute>\\d{2})?(?<second>\\d{2})?$";

    private static TimePart toTime(String s) throws Exception
    {
        TimePart timePart = new TimePart();
        Pattern pattern;
        // A colon selects the separated pattern; otherwise the text is read as fixed two-digit
        // fields.
        if (s.contains(":")) {
            pattern = hh_mm_ss;
        } else {
            pattern = hhmmss;
        }
        Matcher matcher = pattern.matcher(s);
        // Groups that did not match leave the TimePart at its initial values; for example "9:05"
        // sets hour 9 and minute 5 but not the second.
        if (matcher.find()) {
            String hour = matcher.group("hour");
            if (hour != null) {
                timePart.setHour(Integer.parseInt(hour));
            }
            String minute = matcher.group("minute");
            if (minute != null) {
                timePart.setMinute(Integer.parseInt(minute));
            }
            String second = matcher.group("second");
            if (second != null) {
                timePart.setSecond(Integer.parseInt(second));
            }
        } else {
            throw new KDBizException(String.format(
                ResManager.loadKDString("“%1$s”是不可识别的时间格式。",
                    "DatetimeConvert_0", "fi-cas-common", new Object[0]),
                s));
        }
        return timePart;
    }

    private static DatePart toDate(String s, boolean isDayFirst)
        throws Exception
    {
        DatePart datePart = new DatePart();
        Pattern pattern;
        // Text with any non-digit is separated. If it starts with one or two digits and a
        // separator it is read day/month/year, otherwise year-first. Digit-only text uses the
        // compact pattern: "04/03/2020" uses the day/month/year pattern, "2020-03-04" the
        // year-first one, and "20200304" the compact one.
        if (s.matches("\\d*\\D.*")) {
            if (s.matches("\\d{1,2}\\W{1}.*")) {
                pattern = mmddyyyOrddmmyyy;
            } else {
                pattern = yyyy_mm_dd;
            }
        } else {
            pattern = yyyymmdd;
        }
        Matcher matcher = pattern.matcher(s);
        if (matcher.find()) {
            String year = matcher.group("year");
            if (year != null) {
                datePart.setYear(Integer.parseInt(year));
            }
            String month = matcher.group("month");
            if (month != null) {
                datePart.setMonth(Integer.parseInt(month));
            }
            String day = matcher.group("day");
            if (day != null) {
                datePart.setDay(Integer.parseInt(day));
            }
            // With isDayFirst, a month above 12 is read as the day instead: "05/13/2020" first
            // gives day 5 and month 13, which becomes day 13 and month 5 with dayFirst set to
            // false.
            int d = datePart.getDay();
            int m = datePart.getMonth();
            if (isDayFirst) {
                if (m > 12) {
                    datePart.setDayFirst(false);
                    datePart.setDay(m);
                    datePart.setMonth(d);
                }
            } else if (pattern == mmddyyyOrddmmyyy) {
                // When isDayFirst is false, day and month are swapped for inputs that do not start
                // with the year. For example, "03/04/2020" gives month 3, day 4.
                datePart.setDayFirst(true);
                datePart.setDay(m);
                datePart.setMonth(d);
            }
        } else {
            throw new KDBizException(String.format(
                ResManager.loadKDString("“%1$s”是不可识别的日期格式。",
                    "DatetimeConvert_1", "fi-cas-common", new Object[0]),
                s));
        }
        return datePart;
    }

    public static DateTimeParserResult toDatetime(String str,
                                                  boolean isDayFirst)
        throws Exception
    {
        // Null or whitespace-only input yields null rather than an exception.
        if (str == null) {
            return null;
        }
        String s = str.trim();
        if (s.length() == 0) {
            return null;
        }
        String datePartString = "";
        String timePartString = "";
        TimePart timePart = null;
        DatePart datePart = null;
        // Only the first two whitespace-separated tokens are used; "2020-03-04 10:20:30" gives
        // date "2020-03-04" and time "10:20:30", and any third token is ignored.
        String[] dateOrTime = s.split("\\s+"); // 多个空格都算进去
        if (dateOrTime.length >= 2) {
            datePartString = dateOrTime[0];
            timePartString = dateOrTime[1];
            // The time is parsed before the date, so when both are bad the time error is the one
            // reported.
            timePart = toTime(timePartString);
            datePart = toDate(datePartString, isDayFirst);
        } else {
            datePartString = dateOrTime[0];
            if (datePartString.matches("\\d*\\D.*")) {
                // 包含非数字的信息
                if (datePartString.contains(":")) {
                    // 包含:作为冒号
                    String[] parts = datePartString.split("(?<=\\d)[A-Za-z](?=\\d)", 2);
                    // A letter between digits splits an ISO-style token such as
                    // "2020-03-04T10:20:30" into its date and time. The colon check on the first
                    // half rejects splits that land inside the time, and a token with no such
                    // letter, like "10:20:30", is taken as a time only.
                    if (parts.length == 2 && !parts[0].contains(":")) {
                        timePart = toTime(parts[1]);
                        datePart = toDate(parts[0], isDayFirst);
                    } else {
                        timePartString = datePartString;
                        timePart = toTime(timePartString);
                    }
                } else {
                    // A token with separators but no colon, such as "2020/03/04", is treated as a
                    // date only.
                    datePart = toDate(datePartString, isDayFirst);
                }
            } else {
                // A digits-only token is dispatched by length: 14 gives yyyyMMdd plus HHmmss, 12
                // gives yyyyMMdd plus HHmm (for example "202003041020" becomes 2020-03-04 10:20),
                // 8 gives a date alone, 6 or 4 gives a time alone, and any other length is
                // rejected.
                if (datePartString.length() == 14) {
                    datePart = toDate(datePartString.substring(0, 8),
                        isDayFirst);
                    timePart = toTime(datePartString.substring(8, 14));
                } else if (datePartString.length() == 12) {
                    datePart = toDate(datePartString.substring(0, 8),
                        isDayFirst);
                    timePart = toTime(datePartString.substring(8, 12));
                } else if (datePartString.length() == 8) {
                    datePart = toDate(datePartString, isDayFirst);
                } else if (datePartString.length() == 6) {
                    timePartString = datePartString;
                    timePart = toTime(timePartString);
                } else if (datePartString.length() == 4) {
                    timePartString = datePartString;
                    timePart = toTime(timePartString);
                } else {
                    throw new KDBizException(String.format(ResManager
                            .loadKDString("（%1$s）是不可识别的日期时间格式。",
                                "DatetimeConvert_2", "fi-cas-common",
                                new Object[0]),
                        str));
                }
            }
        }

        // Defaults ensure check() and isEmpty() below can be called for inputs that supplied only
        // one part.
        if (datePart == null) {
            datePart = new DatePart();
        }
        if (timePart == null) {
            timePart = new TimePart();
        }

        // Validity of the assembled fields is decided by DatePart.check and, below,
        // TimePart.check; failure is reported with the original input.
        if (!datePart.check()) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("“%1$s”是不可识别的日期格式。",
                    "DatetimeConvert_1", "fi-cas-common", new Object[0]),
                str));
        }

        if (!timePart.check()) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("“%1$s”是不可识别的时间格式。",
                    "DatetimeConvert_0", "fi-cas-common", new Object[0]),
                s));
        }

        DateTimeParserResult dateTimeParserResult = new DateTimeParserResult();
        dateTimeParserResult.setDatePart(datePart);
        dateTimeParserResult.setTimePart(timePart);

        // An empty date part marks the result as time-only, and an empty time part marks it as
        // date-only.
        if (datePart.isEmpty()) {
            dateTimeParserResult.setOnlyTime(true);
            dateTimeParserResult.setHasDatePart(false);// 无日期
        }
        if (timePart.isEmpty()) {
            dateTimeParserResult.setOnlyDate(true);
            dateTimeParserResult.setHasTimePart(false);// 无时间
        }
        return dateTimeParserResult;
    }

}
