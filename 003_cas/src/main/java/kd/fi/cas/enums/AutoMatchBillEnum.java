/*
 * Maps each one-character record code to a bill entity key. getByValue finds the constant for a
 * code by scanning all values in declaration order.
 */
package kd.fi.cas.enums;

/**
 * 自动匹配结果明细的来源记录(record)与其单据实体
 */
public enum AutoMatchBillEnum {
    TRANSDETAIL("0", "bei_transdetail_cas"),
    RECBILL("1", "cas_recbill"),
    PAYBILL("2", "cas_paybill"),
    AGENTPAYBILL("3", "cas_agentpaybill"),
    TRANSUP("4", "fca_transupbill"),
    TRANSDOWN("5", "fca_transdownbill"),
    TRANSHANDLEBILL("6", "ifm_transhandlebill"),
    EXCHANGEBILL("7", "cas_exchangebill");

    private final String value;
    private final String name;

    AutoMatchBillEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 单据实体标识
     */
    public String getName() {
        return name;
    }

    /**
     * 按记录值取枚举，未知值返回null
     */
    public static AutoMatchBillEnum getByValue(String value) {
        for (AutoMatchBillEnum e : values()) {
            // The codes are never null, so a null argument returns null instead of throwing.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
