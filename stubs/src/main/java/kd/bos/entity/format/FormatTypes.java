// Stand-in for the host platform: FormatTypes, the kinds of value format (currency, number, date ...).
package kd.bos.entity.format;

public enum FormatTypes {
    Currency, Number, Date, Time
}
