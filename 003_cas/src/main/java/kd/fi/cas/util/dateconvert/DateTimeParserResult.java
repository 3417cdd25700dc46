/*
 * Holds the date and time parts built by DatetimeConvert.toDatetime, together with flags recording
 * which parts the input actually had. Two results are ordered by comparing their formatted
 * "yyyy-MM-dd HH:mm:ss" strings.
 */
package kd.fi.cas.util.dateconvert;

public class DateTimeParserResult implements Comparable<DateTimeParserResult> {
    private DatePart datePart;
    private TimePart timePart;

    private boolean isOnlyDate; // 该字符串只有日期
    private boolean isOnlyTime; // 该字符串只有时间

    /**
     * Defaults to true; toDatetime clears it only when the parsed date part is empty, and then
     * also sets isOnlyDate's counterpart isOnlyTime.
     */
    private boolean hasDatePart = Boolean.TRUE; // 是否有日期
    private boolean hasTimePart = Boolean.TRUE; // 是否有时间

    public DateTimeParserResult() {
    }

    public DatePart getDatePart() {
        return datePart;
    }

    public void setDatePart(DatePart datePart) {
        this.datePart = datePart;
    }

    public TimePart getTimePart() {
        return timePart;
    }

    public void setTimePart(TimePart timePart) {
        this.timePart = timePart;
    }

    public boolean isOnlyDate() {
        return isOnlyDate;
    }

    public void setOnlyDate(boolean onlyDate) {
        isOnlyDate = onlyDate;
    }

    public boolean isOnlyTime() {
        return isOnlyTime;
    }

    public void setOnlyTime(boolean onlyTime) {
        isOnlyTime = onlyTime;
    }

    public boolean isHasDatePart() {
        return hasDatePart;
    }

    public void setHasDatePart(boolean hasDatePart) {
        this.hasDatePart = hasDatePart;
    }

    public boolean isHasTimePart() {
        return hasTimePart;
    }

    public void setHasTimePart(boolean hasTimePart) {
        this.hasTimePart = hasTimePart;
    }

    @Override
    public int compareTo(DateTimeParserResult another) {
        // Because every field is zero-padded to a fixed width, string order matches chronological
        // order as long as each value fits its width, such as four-digit years.
        return this.toString().compareTo(another.toString());
    }

    @Override
    public String toString() {
        // Missing parts are replaced with fresh defaults and stored, so after toString (or
        // compareTo) the getters no longer return null.
        if (datePart == null) {
            datePart = new DatePart();
        }
        if (timePart == null) {
            timePart = new TimePart();
        }
        return String.format("%04d-%02d-%02d %02d:%02d:%02d",
            datePart.getYear(), datePart.getMonth(), datePart.getDay(),
            timePart.getHour(), timePart.getMinute(), timePart.getSecond());
    }
}
