/*
 * Holds the values of the internal-account source parameter, whose only value is "internal". The
 * instance getName passes that code to the static lookup for the localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 内部账户来源参数
 */
public enum SysParamCs126Enum {
    /** 内部账户 */
    INTERNAL("internal");

    private final String value;

    SysParamCs126Enum(String value) {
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
        if ("internal".equals(value)) {
            return ResManager.loadKDString("内部账户", "SysParamCs126Enum_0", "fi-cas-common");
        }
        // Every code except "internal", including null, returns the empty string.
        return "";
    }
}
