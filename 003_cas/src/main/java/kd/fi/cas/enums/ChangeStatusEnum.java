/*
 * Change states keyed by the codes 0 to 2, with localized labels from the fi-cas-common resources.
 * The instance getName passes its own code to the static lookup.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 变更状态
 */
public enum ChangeStatusEnum {
    /** 未变更 */
    UNCHANGE("0"),
    /** 变更中 */
    CHANGING("1"),
    /** 已变更 */
    CHANGED("2");

    private final String value;

    ChangeStatusEnum(String value) {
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
        // Exact text match only, so "01" or null returns an empty string rather than null.
        if ("0".equals(value)) {
            return ResManager.loadKDString("未变更", "ChangeStatusEnum_0", "fi-cas-common");
        }
        if ("1".equals(value)) {
            return ResManager.loadKDString("变更中", "ChangeStatusEnum_1", "fi-cas-common");
        }
        if ("2".equals(value)) {
            return ResManager.loadKDString("已变更", "ChangeStatusEnum_2", "fi-cas-common");
        }
        return "";
    }
}
