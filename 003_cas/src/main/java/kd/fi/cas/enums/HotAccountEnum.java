/*
 * Marks red-reversal bills: "1" is the original that was reversed and "2" is the reversing bill
 * made from it. The declaration order does not follow the codes, so code by getValue and not by
 * ordinal.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 热账标识：被红冲的原单为1，由原单生成的红冲单为2
 */
public enum HotAccountEnum {
    /** 红冲单 */
    HOTBILL("2"),
    /** 被红冲单 */
    HOTEDBILL("1");

    private final String value;

    HotAccountEnum(String value) {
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
        if ("2".equals(value)) {
            return ResManager.loadKDString("红冲单", "HotAccountEnum_0", "fi-cas-common");
        }
        if ("1".equals(value)) {
            return ResManager.loadKDString("被红冲单", "HotAccountEnum_1", "fi-cas-common");
        }
        // Null or any other code returns the empty string.
        return "";
    }
}
