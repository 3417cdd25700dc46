/*
 * Holds the payment priority codes "public" (normal) and "defer". The instance getName passes the
 * constant's code to the static lookup for a localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 付款优先级
 */
public enum PriorityEnum {
    /** 普通 */
    PUBLIC("public"),
    /** 暂缓 */
    DEFER("defer");

    private final String value;

    PriorityEnum(String value) {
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
        if ("public".equals(value)) {
            return ResManager.loadKDString("普通", "PriorityEnum_0", "fi-cas-common");
        }
        if ("defer".equals(value)) {
            return ResManager.loadKDString("暂缓", "PriorityEnum_1", "fi-cas-common");
        }
        // Null or any other code returns the empty string.
        return "";
    }
}
