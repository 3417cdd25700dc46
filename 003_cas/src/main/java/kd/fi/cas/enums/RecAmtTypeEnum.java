/*
 * Chooses which amount the user edits: code "1" means editing the receivable amount derives the
 * received amount, and "2" the reverse. getName returns the localized label for a code.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 应收金额与实收金额的计算方式
 */
public enum RecAmtTypeEnum {

    /**
     * 编辑应收金额计算实收金额
     */
    RECEIVABLEAMT("1"),
    /**
     * 编辑实收金额计算应收金额
     */
    ACTAMT("2");

    private String value;

    private RecAmtTypeEnum(String value) {
        this.value = value;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }

    public String getName() {
        return getName(value);
    }

    /**
     * Only "1" and "2" have cases; any other code returns "", and null throws
     * NullPointerException.
     */
    public static String getName(String value) {
        String name = "";

        switch (value) {
            case "1":
                name = ResManager.loadKDString("编辑应收金额计算实收金额", "RecAmtTypeEnum_0", "fi-cas-common");
                break;

            case "2":
                name = ResManager.loadKDString("编辑实收金额计算应收金额", "RecAmtTypeEnum_1", "fi-cas-common");
                break;

        }
        return name;
    }
}
