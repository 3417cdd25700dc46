/*
 * Claim-notice business types keyed by a lowercase code. Display names are loaded through
 * ResManager; the instance getName passes the constant's own code to the static lookup.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 认领通知业务类型
 */
public enum BusinessTypeEnum {
    /** 收款 */
    REC("rec"),
    /** 付款 */
    PAY("pay"),
    /** 收票 */
    RECTICKET("recticket");

    private final String value;

    BusinessTypeEnum(String value) {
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
        // The codes are repeated here as literals, so a new constant needs a matching branch or
        // its getName returns an empty string.
        if ("rec".equals(value)) {
            return ResManager.loadKDString("收款", "BusinessTypeEnum_0", "fi-cas-common");
        }
        if ("pay".equals(value)) {
            return ResManager.loadKDString("付款", "BusinessTypeEnum_1", "fi-cas-common");
        }
        if ("recticket".equals(value)) {
            return ResManager.loadKDString("收票", "BusinessTypeEnum_2", "fi-cas-common");
        }
        return "";
    }
}
