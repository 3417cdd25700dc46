/*
 * Holds business-type codes used for both payment and receipt, each a numeric string, and turns a
 * code into its localized label through the static getName. Some codes, such as "212" and "997",
 * are the same as codes in PayBizTypeEnum.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum PayAndRecBizTypeEnum {

    FUNDS_UP("212"),
    FUNDS_DOWN("106"),
    SETTLCENTER_COLLECT("108"),
    TRANSFER_SAME("214"),
    CASH_ACCESS("215"),
    EXPENSES_CLAIM("211"),
    FUNDS_ALLOCATE("216"),
    SPAN_MAIN_PART("217"),
    WAGE_PAYMENT("997");

    /**
     * Codes are compared as strings, not numbers, so "0212" would not match "212".
     */
    private String value;

    private PayAndRecBizTypeEnum (String value) {
        this.value = value;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }

    public String getName() {
        return getName(value);
    }
    /**
     * Looks the code up in a fixed switch whose resource keys use the PaymentBizTypeEnum_ prefix.
     * A code without a case returns "", and null throws NullPointerException. For example,
     * getName("214") gives the same-name transfer label.
     */
    public static String getName(String value) {
        String name = "";

        switch (value) {
            case "212":
                name = ResManager.loadKDString("资金上划", "PaymentBizTypeEnum_0", "fi-cas-common");
                break;

            case "106":
                name = ResManager.loadKDString("资金下拨", "PaymentBizTypeEnum_1", "fi-cas-common");
                break;
            case "108":
                name = ResManager.loadKDString("结算中心收款", "PaymentBizTypeEnum_2", "fi-cas-common");
                break;
            case "214":
                name = ResManager.loadKDString("同名转账", "PaymentBizTypeEnum_3", "fi-cas-common");
                break;
            case "215":
                name = ResManager.loadKDString("现金存取", "PaymentBizTypeEnum_4", "fi-cas-common");
                break;
            case "211":
                name = ResManager.loadKDString("费用报销", "PaymentBizTypeEnum_5", "fi-cas-common");
                break;
            case "997":
                name = ResManager.loadKDString("工资支付", "PaymentBizTypeEnum_6", "fi-cas-common");
                break;
        }
        return name;
    }
}
