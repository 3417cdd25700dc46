/*
 * Maps the stored codes 1, 2 and 3 to the three balance data source constants and back.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance.entity;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 取数来源Enum
 */
public enum BalDataSourceEnum {
    JOURNAL(1),
    BEI(2),
    DIRECTACCT(3);

    private int value;

    private BalDataSourceEnum(int value) {
        this.value = value;
    }

    @SdkDeprecated
    public int getValue() {
        return value;
    }

    /**
     * Any code other than 1, 2 or 3 yields null, so getEnum(0) returns null rather than throwing.
     */
    public static BalDataSourceEnum getEnum(int value) {
        switch(value) {
            case 1:
                return JOURNAL;
            case 2:
                return BEI;
            case 3:
                return DIRECTACCT;
            default:
                return null;
        }
    }
}
