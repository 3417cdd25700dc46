/*
 * Defines the bill-circulation business types endorse, receive bill and related pay. Each constant
 * keeps its lowercase code, and the instance getName passes it to the static lookup for a
 * localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 票据流转业务类型
 */
public enum LogBizTypeEnum {
    /** 背书 */
    ENDORSE("endorse"),
    /** 收票 */
    RECEIVEBILL("receivebill"),
    /** 关联付款 */
    RELATEDPAY("relatedpay");

    private final String value;

    LogBizTypeEnum(String value) {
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
        if ("endorse".equals(value)) {
            return ResManager.loadKDString("背书", "LogBizTypeEnum_0", "fi-cas-common");
        }
        if ("receivebill".equals(value)) {
            return ResManager.loadKDString("收票", "LogBizTypeEnum_1", "fi-cas-common");
        }
        if ("relatedpay".equals(value)) {
            return ResManager.loadKDString("关联付款", "LogBizTypeEnum_2", "fi-cas-common");
        }
        // Null or any code outside the three listed returns the empty string.
        return "";
    }
}
