/*
 * Holds the smart-match status, whose only code is "0" (not smart-matched). The instance getName
 * passes that code to the static lookup for the localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 智能匹配状态
 */
public enum MatchStatusEnum {
    /** 未智能匹配 */
    UNSMARTMATCH("0");

    private final String value;

    MatchStatusEnum(String value) {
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
            return ResManager.loadKDString("未智能匹配", "MatchStatusEnum_0", "fi-cas-common");
        }
        // Every code except "0", including null, returns the empty string.
        return "";
    }
}
