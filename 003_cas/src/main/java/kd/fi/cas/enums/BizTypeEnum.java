/*
 * A single business type code, rec, with a localized display name. The static getName returns an
 * empty string for any other code, including null.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 收付规则业务类型
 */
public enum BizTypeEnum {
    /** 收款 */
    REC("rec");

    private final String value;

    BizTypeEnum(String value) {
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
        if ("rec".equals(value)) {
            return ResManager.loadKDString("收款", "BizTypeEnum_0", "fi-cas-common");
        }
        return "";
    }
}
