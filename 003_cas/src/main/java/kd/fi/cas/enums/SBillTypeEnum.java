/*
 * Lists the source bill types that a payment information change can come from, each with a
 * lowercase code. The instance getName passes the constant's code to the static lookup, which
 * compares the code with each known one in turn and returns the first localized label that
 * matches.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 付款信息变更的源单类型
 */
public enum SBillTypeEnum {
    /** 付款申请 */
    PAY_APPLY("payapply"),
    /** 费用报销 */
    EXPENSES("expenses"),
    /** 工资发放 */
    WAGE_PAYMENT("wagepayment"),
    /** 现金存取 */
    CASH_ACCESS("cashaccess"),
    /** 其他结算 */
    OTHER_SETTLEMENT("othersettlement"),
    /** 其他 */
    OTHER("other"),
    /** 采购付款 */
    PURCHASE("purchase"),
    /** 跨境付款 */
    SPAN("span"),
    /** 同名转账 */
    TRANSFER_SAME("transfersame");

    /**
     * Holds the code stored on the bill, for example "payapply" for PAY_APPLY; it is not the
     * constant's name.
     */
    private final String value;

    SBillTypeEnum(String value) {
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
        if ("payapply".equals(value)) {
            return ResManager.loadKDString("付款申请", "SBillTypeEnum_0", "fi-cas-common");
        }
        if ("expenses".equals(value)) {
            return ResManager.loadKDString("费用报销", "SBillTypeEnum_1", "fi-cas-common");
        }
        if ("wagepayment".equals(value)) {
            return ResManager.loadKDString("工资发放", "SBillTypeEnum_2", "fi-cas-common");
        }
        if ("cashaccess".equals(value)) {
            return ResManager.loadKDString("现金存取", "SBillTypeEnum_3", "fi-cas-common");
        }
        if ("othersettlement".equals(value)) {
            return ResManager.loadKDString("其他结算", "SBillTypeEnum_4", "fi-cas-common");
        }
        if ("other".equals(value)) {
            return ResManager.loadKDString("其他", "SBillTypeEnum_5", "fi-cas-common");
        }
        if ("purchase".equals(value)) {
            return ResManager.loadKDString("采购付款", "SBillTypeEnum_6", "fi-cas-common");
        }
        if ("span".equals(value)) {
            return ResManager.loadKDString("跨境付款", "SBillTypeEnum_7", "fi-cas-common");
        }
        if ("transfersame".equals(value)) {
            return ResManager.loadKDString("同名转账", "SBillTypeEnum_8", "fi-cas-common");
        }
        // A code that matches none of the nine, or null, returns the empty string.
        return "";
    }
}
