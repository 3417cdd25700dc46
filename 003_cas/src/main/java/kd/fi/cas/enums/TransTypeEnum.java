/*
 * Defines the settlement transaction types inner transfer, inner agent pay and inner linkage pay,
 * each with a lowercase code. The instance getName passes the constant's code to the static lookup
 * for a localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 结算交易类型
 */
public enum TransTypeEnum {
    /** 内部转账 */
    INNER_TRANSFER("innertransfer"),
    /** 内部代付 */
    INNER_AGENT_PAY("inneragentpay"),
    /** 内部联动支付 */
    INNER_LINKAGE_PAY("innerlinkagepay");

    private final String value;

    TransTypeEnum(String value) {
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
        if ("innertransfer".equals(value)) {
            return ResManager.loadKDString("内部转账", "TransTypeEnum_0", "fi-cas-common");
        }
        if ("inneragentpay".equals(value)) {
            return ResManager.loadKDString("内部代付", "TransTypeEnum_1", "fi-cas-common");
        }
        if ("innerlinkagepay".equals(value)) {
            return ResManager.loadKDString("内部联动支付", "TransTypeEnum_2", "fi-cas-common");
        }
        // Null or any code outside the three listed returns the empty string.
        return "";
    }
}
