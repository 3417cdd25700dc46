/*
 * Lists the operation codes for releasing payment-schedule amounts; only the raw code is exposed,
 * with no localized name.
 */
package kd.fi.cas.enums;

/**
 * 付款排程释放金额的操作类型
 */
public enum PayScheOpType {
    /** 付款 */
    PAY("pay"),
    /** 退回 */
    BACK("back"),
    /** 删除 */
    DELETE("delete");

    private final String value;

    PayScheOpType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
