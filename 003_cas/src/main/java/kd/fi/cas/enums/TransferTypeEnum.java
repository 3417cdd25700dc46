/*
 * Holds the transfer types "same" (same-name transfer) and "main" (main-account transfer). The
 * instance getName passes the constant's code to the static lookup for a localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调拨类型
 */
public enum TransferTypeEnum {
    /** 同名调拨 */
    SAME_TRANSFER("same"),
    /** 主账户调拨 */
    MAIN_TRANSFER("main");

    private final String value;

    TransferTypeEnum(String value) {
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
        if ("same".equals(value)) {
            return ResManager.loadKDString("同名调拨", "TransferTypeEnum_0", "fi-cas-common");
        }
        if ("main".equals(value)) {
            return ResManager.loadKDString("主账户调拨", "TransferTypeEnum_1", "fi-cas-common");
        }
        // Null or any code other than "same" and "main" returns the empty string.
        return "";
    }
}
