/*
 * Holds the year, month and day recognised from date text, plus whether the first two-number part
 * was read as day or month. The value setters mark the part non-empty, setMonthFirst reorders day
 * and month for month-first text, and check and toString both treat an empty part as valid blank
 * output.
 */
package kd.fi.cas.util.dateconvert;

import java.time.YearMonth;

/**
 * 识别出的日期部分；未设置任何值时为空
 */
public class DatePart {
    private int year;
    private int month;
    private int day;
    private boolean dayFirst = true;
    /**
     * Cleared by any value setter even for 0, so a part given only setDay(0) is non-empty and
     * fails check.
     */
    private boolean empty = true;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
        this.empty = false;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
        this.empty = false;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
        this.empty = false;
    }

    public boolean isDayFirst() {
        return dayFirst;
    }

    public void setDayFirst(boolean dayFirst) {
        this.dayFirst = dayFirst;
    }

    /**
     * 按月在前读取：按日在前读出的日期交换日与月，已按月在前的不变
     */
    public void setMonthFirst() {
        // Day 3, month 12 read day-first becomes day 12, month 3; a second call does nothing
        // because dayFirst is then false.
        if (dayFirst) {
            int d = day;
            day = month;
            month = d;
            dayFirst = false;
        }
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * 日期文本 yyyy-MM-dd；空日期为空文本
     */
    @Override
    public String toString() {
        // Fixed widths: year 20, month 3, day 4 renders 0020-03-04.
        return empty ? "" : String.format("%04d-%02d-%02d", year, month, day);
    }

    /**
     * 空日期有效；否则年在1-9999，月在1-12，日不超过当月天数
     */
    public boolean check() {
        if (empty) {
            return true;
        }
        if (year < 1 || year > 9999 || month < 1 || month > 12 || day < 1) {
            return false;
        }
        // YearMonth counts leap years, so 2020-02-29 passes and 2021-02-29 fails.
        return day <= YearMonth.of(year, month).lengthOfMonth();
    }
}
