/*
 * Holds the source-system code, whose only value is "cas" (cashier). The instance getName passes
 * that code to the static lookup for the localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 来源系统
 */
public enum SourceSysEnum {
    /** 出纳 */
    CAS("cas");

    private final String value;

    SourceSysEnum(String value) {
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
        if ("cas".equals(value)) {
            return ResManager.loadKDString("出纳", "SourceSysEnum_0", "fi-cas-common");
        }
        // Every code except "cas", including null, returns the empty string.
        return "";
    }
}
