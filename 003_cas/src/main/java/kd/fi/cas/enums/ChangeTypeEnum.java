/*
 * Defines the change-mode codes, each with a stored code and a localized display name. The
 * instance getName passes the constant's own code to the static lookup.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 变更方式
 */
public enum ChangeTypeEnum {
    /** 手工变更 */
    HAND("hand");

    private final String value;

    ChangeTypeEnum(String value) {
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
        if ("hand".equals(value)) {
            return ResManager.loadKDString("手工变更", "ChangeTypeEnum_0", "fi-cas-common");
        }
        // Any other code, including null, returns the empty string and does not throw.
        return "";
    }
}
