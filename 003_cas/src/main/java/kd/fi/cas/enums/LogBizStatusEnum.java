/*
 * Holds the bill-circulation business status, whose only code is "process". The instance getName
 * passes that code to the static lookup for the localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 票据流转业务状态
 */
public enum LogBizStatusEnum {
    /** 流转中 */
    PROCESS("process");

    private final String value;

    LogBizStatusEnum(String value) {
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
        if ("process".equals(value)) {
            return ResManager.loadKDString("流转中", "LogBizStatusEnum_0", "fi-cas-common");
        }
        // Every code except "process", including null, returns the empty string.
        return "";
    }
}
