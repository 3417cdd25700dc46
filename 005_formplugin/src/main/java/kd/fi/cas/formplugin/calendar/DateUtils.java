package kd.fi.cas.formplugin.calendar;

/**
 * The date helpers under the name the calendar and journal forms call them by; they are those of
 * kd.fi.cas.util.DateUtils.
 */
public class DateUtils extends kd.fi.cas.util.DateUtils {
}
