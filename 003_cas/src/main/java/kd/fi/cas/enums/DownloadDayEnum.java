/*
 * Maps the option codes 0 to 4 to a count held in day (0, 1, 3, 6 or 12) and finds the option for
 * a given code.
 */
package kd.fi.cas.enums;

import java.util.stream.Stream;

import kd.fi.cas.util.StringUtils;

public enum DownloadDayEnum {
    THE_MONTH("0", 0),
    LAST_MONTH("1", 1),
    LAST_THREE_MONTH("2", 3),
    HALF_YEAR("3", 6),
    YEAR("4", 12);
    private String value;

    private int day;

    DownloadDayEnum(String value, int day) {
        this.value = value;
        this.day = day;
    }

    /**
     * Returns null for an unmatched or null code, because equals is called on the constant's value
     * rather than on the argument.
     */
    public static DownloadDayEnum toEnum(String value) {
        return Stream.of(DownloadDayEnum.values())
                .filter(v -> StringUtils.isNotEmpty(v.getValue()) && v.getValue().equals(value))
                .findAny().orElse(null);
    }

    public String getValue() {
        return value;
    }

    /**
     * Changes the shared constant itself, which alters later toEnum lookups everywhere in the
     * application.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
