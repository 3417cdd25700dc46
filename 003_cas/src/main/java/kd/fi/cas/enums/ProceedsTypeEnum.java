/*
 * Defines the ways a payee can be addressed in agent payment: "0" other bank account, "1" mobile
 * number, "2" ID number, "3" email. The instance getName passes the constant's code to the static
 * lookup for a localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 收款方式(代发收款对象)
 */
public enum ProceedsTypeEnum {
    /** 其他银行账号 */
    ZERO("0"),
    /** 手机号 */
    ONE("1"),
    /** 身份证号 */
    TWO("2"),
    /** 邮箱 */
    three("3");

    /**
     * The code is a numeric string; the constant names ZERO to three do not carry it, so always
     * read it with getValue.
     */
    private final String value;

    ProceedsTypeEnum(String value) {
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
            return ResManager.loadKDString("其他银行账号", "ProceedsTypeEnum_0", "fi-cas-common");
        }
        if ("1".equals(value)) {
            return ResManager.loadKDString("手机号", "ProceedsTypeEnum_1", "fi-cas-common");
        }
        if ("2".equals(value)) {
            return ResManager.loadKDString("身份证号", "ProceedsTypeEnum_2", "fi-cas-common");
        }
        if ("3".equals(value)) {
            return ResManager.loadKDString("邮箱", "ProceedsTypeEnum_3", "fi-cas-common");
        }
        // Codes outside "0" to "3", including null, return the empty string.
        return "";
    }
}
