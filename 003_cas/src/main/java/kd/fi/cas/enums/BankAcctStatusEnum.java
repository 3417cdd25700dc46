/*
 * Account statuses keyed by a lowercase code, with display names loaded through ResManager from
 * the fi-cas-common resources.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银行账户状态
 */
public enum BankAcctStatusEnum {
    /** 正常 */
    NORMAL("normal"),
    /** 冻结 */
    FREEZE("freeze"),
    /** 已销户 */
    CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Passes this constant's own code to the static lookup, so the lookup always finds a name.
        return getName(value);
    }

    /**
     * 按值取名称，未知值返回空串
     */
    public static String getName(String value) {
        // Calling equals on the literal lets a null value fall through to the empty string.
        if ("normal".equals(value)) {
            return ResManager.loadKDString("正常", "BankAcctStatusEnum_0", "fi-cas-common");
        }
        if ("freeze".equals(value)) {
            return ResManager.loadKDString("冻结", "BankAcctStatusEnum_1", "fi-cas-common");
        }
        if ("closed".equals(value)) {
            return ResManager.loadKDString("已销户", "BankAcctStatusEnum_2", "fi-cas-common");
        }
        return "";
    }
}
