/*
 * Lists automatic matching results, each with a multilingual label and a code; the label is loaded
 * through MultiLangEnumBridge each time getName is called, and the static getName finds a label by
 * code.
 */
package kd.fi.cas.enums;

import kd.bos.permission.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 自动匹配结果
 */
public enum AutoMatchFlagEnum {
    /**
     * 未匹配
     */
    NONE(new MultiLangEnumBridge("未匹配", "AutoMatchFlagEnum_0", "fi-cas-common"), "0"),
    /**
     * 已匹配
     */
    ALL(new MultiLangEnumBridge("已匹配", "AutoMatchFlagEnum_1", "fi-cas-common"), "1"),
    /**
     * 部分匹配
     */
    SOME(new MultiLangEnumBridge("部分匹配", "AutoMatchFlagEnum_2", "fi-cas-common"), "2"),
    /**
     * 匹配异常
     */
    ERROR(new MultiLangEnumBridge("匹配异常", "AutoMatchFlagEnum_3", "fi-cas-common"), "3"),
    /**
     * 无需匹配
     */
    NONEED(new MultiLangEnumBridge("无需匹配", "AutoMatchFlagEnum_4", "fi-cas-common"), "8");
    private MultiLangEnumBridge name;

    private String value;

    AutoMatchFlagEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    //废弃
    @SdkDeprecated
    public String getValue() {
        return value;
    }

    /**
     * Unlike the switch-based enums, an unmatched or null code yields null, not "". Codes run "0"
     * to "3" and then "8", so "4" to "7" find nothing.
     */
    public static String getName(String value) {
        String name = null;
        AutoMatchFlagEnum[] AutoMatchFlagEnums = AutoMatchFlagEnum.values();
        for (AutoMatchFlagEnum status : AutoMatchFlagEnums) {
            if (status.getValue().equals(value)) {
                name = status.getName();
                break;
            }
        }
        return name;
    }
}
