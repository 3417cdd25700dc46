/*
 * Holds the auto-match result status, where "0" is unmatched and "1" is matched. The instance
 * getName passes the constant's code to the static lookup for a localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 自动匹配结果状态
 */
public enum ResultSaveAutoMatchStatus {
    /** 未匹配 */
    UNMATCH("0"),
    /** 已匹配 */
    AlMATCH("1");

    private final String value;

    ResultSaveAutoMatchStatus(String value) {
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
        if ("0".equals(value)) {
            return ResManager.loadKDString("未匹配", "ResultSaveAutoMatchStatus_0", "fi-cas-common");
        }
        if ("1".equals(value)) {
            return ResManager.loadKDString("已匹配", "ResultSaveAutoMatchStatus_1", "fi-cas-common");
        }
        // Null or any code other than "0" and "1" returns the empty string.
        return "";
    }
}
