/*
 * Balance kinds, each stored as a one-character code: cash, journal, statement and BEI.
 */
package kd.fi.cas.business.balancemodel.log.enums;

public enum BalanceType {
    CASH("1"), JOURNAL("2"), STATE("3"), BEI("4");

    private final String value;

    BalanceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
