/*
 * Holds hour, minute and second recognised from time text. Any setter, even with 0, marks the part
 * non-empty, and check then requires a 24-hour time between 00:00:00 and 23:59:59.
 */
package kd.fi.cas.util.dateconvert;

/**
 * 识别出的时间部分；未设置任何值时为空
 */
public class TimePart {
    private int hour;
    private int minute;
    private int second;
    private boolean empty = true;

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
        this.empty = false;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
        this.empty = false;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
        this.empty = false;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * 空时间有效；否则时在0-23，分、秒在0-59
     */
    public boolean check() {
        // A second of 60 or an hour of 24 fails.
        return empty || (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59 && second >= 0 && second <= 59);
    }
}
