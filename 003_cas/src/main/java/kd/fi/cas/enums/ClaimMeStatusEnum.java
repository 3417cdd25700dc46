/*
 * Holds the "claimed by me" flag as the string codes "0" (no) and "1" (yes). The instance getName
 * passes the constant's own code to the static lookup for a localized yes or no.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 是否我认领的
 */
public enum ClaimMeStatusEnum {
    /** 否 */
    NOCLAIM("0"),
    /** 是 */
    YESCLAIM("1");

    private final String value;

    ClaimMeStatusEnum(String value) {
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
        if ("0".equals(value)) {
            return ResManager.loadKDString("否", "ClaimMeStatusEnum_0", "fi-cas-common");
        }
        if ("1".equals(value)) {
            return ResManager.loadKDString("是", "ClaimMeStatusEnum_1", "fi-cas-common");
        }
        // Null or any code other than "0" and "1" returns the empty string.
        return "";
    }
}
