/*
 * Defines the change-bill type codes for payment and receipt information changes. The instance
 * getName passes the constant's own code to the static lookup, so both paths give the same
 * localized text.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 变更单类型
 */
public enum ChgTypeEnum {
    /** 付款信息变更 */
    PAYCHG("paychg"),
    /** 收款信息变更 */
    RECCHG("recchg");

    private final String value;

    ChgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return getName(value);
    }

    /**
     * 按值取名称，未知值返回空串
     */
    public static String getName(String value) {
        if ("paychg".equals(value)) {
            return ResManager.loadKDString("付款信息变更", "ChgTypeEnum_0", "fi-cas-common");
        }
        if ("recchg".equals(value)) {
            return ResManager.loadKDString("收款信息变更", "ChgTypeEnum_1", "fi-cas-common");
        }
        // Codes other than "paychg" and "recchg", including null, return the empty string.
        return "";
    }
}
