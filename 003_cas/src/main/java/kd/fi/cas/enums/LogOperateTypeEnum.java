/*
 * Defines the bill-circulation operation types complete, cancel complete and delete. Each constant
 * keeps its lowercase code, and the instance getName passes it to the static lookup for a
 * localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 票据流转操作类型
 */
public enum LogOperateTypeEnum {
    /** 完成 */
    COMPLETE("complete"),
    /** 取消完成 */
    CANCELCOMPLETE("cancelcomplete"),
    /** 删除 */
    DELETE("delete");

    private final String value;

    LogOperateTypeEnum(String value) {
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
        if ("complete".equals(value)) {
            return ResManager.loadKDString("完成", "LogOperateTypeEnum_0", "fi-cas-common");
        }
        if ("cancelcomplete".equals(value)) {
            return ResManager.loadKDString("取消完成", "LogOperateTypeEnum_1", "fi-cas-common");
        }
        if ("delete".equals(value)) {
            return ResManager.loadKDString("删除", "LogOperateTypeEnum_2", "fi-cas-common");
        }
        // Null or any code outside the three listed returns the empty string.
        return "";
    }
}
