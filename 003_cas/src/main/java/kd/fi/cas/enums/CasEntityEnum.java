/*
 * Cash bill entity keys with localized names. The static getName compares the key literally.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 出纳单据实体
 */
public enum CasEntityEnum {
    /** 付款单 */
    PAYBILL("cas_paybill"),
    /** 收款单 */
    RECBILL("cas_recbill");

    private final String value;

    CasEntityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Uses this constant's own key, so it never yields the empty string.
        return getName(value);
    }

    /**
     * 按值取名称，未知值返回空串
     */
    public static String getName(String value) {
        // Any other key, or null, gives an empty string.
        if ("cas_paybill".equals(value)) {
            return ResManager.loadKDString("付款单", "CasEntityEnum_0", "fi-cas-common");
        }
        if ("cas_recbill".equals(value)) {
            return ResManager.loadKDString("收款单", "CasEntityEnum_1", "fi-cas-common");
        }
        return "";
    }
}
