/*
 * Lists payment business types by code, mostly three-digit strings plus "219_S", and maps a code
 * to a localized label through the static getName. Unlike the sibling enums, its code field is
 * final and getValue is not marked deprecated.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

public enum PayBizTypeEnum{
    /**
     * Declaration order is not numeric order: "997", "999" and "214" sit between "212" and "216".
     * values() and ordinal() follow this list, not the numbers.
     */
    PURCHASE_PAYMENT("201"),	      //采购付款
    PRE_PAYMENT("202"),			  //预付款
    REFUND_SALES_RECEIPTS("203"),	  //退销售回款
    REFUND_PRE_RECEIVING("204"),	  //退预收款
    AGENT_PAYMENT("205"),			  //代付款
    PERSONAL_LOANS("210"),			  //个人借款
    FEE_REIM("211"),				  //费用报销
    FUND_TRANSUP("212"),			  //资金上划
    SALARY_PAYMENT("997"),		      //工资支付
    OTHER("999"),					  //其他
    SYNONYM_PAYMENT("214"),			  //同名转账
    CASH_DEPOSIT("215"),			  //现金存取
    FUND_TRANSDOWN("216"),			  //资金下拨
    SPANMAINPART("217"),              //跨主体调拨
    REFUND_AGENT_RECEIVING("218"),	  //退代收款
    COMPRE_PAYMENT("110"),            //综合付款
	/**
	 * This is the only code that is not all digits, so parsing codes as integers would fail on it.
	 */
	E_CNY("219_S");                   //数币存取
    /**
     * Final, so a constant's code cannot be reassigned after construction.
     */
    private final String value;

    private PayBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return getName(value);
    }

    /**
     * There is one case for each constant, so every declared code resolves to a label; anything
     * else returns "", and null throws NullPointerException. For example, getName("110") gives the
     * comprehensive payment label, while getName("219") gives "". The resource keys run from
     * PayBizTypeEnum_0 to _16 in switch order.
     */
    public static String getName(String value) {
        String name = "";

        switch (value) {
            case "201":
                name = ResManager.loadKDString("采购付款", "PayBizTypeEnum_0", "fi-cas-common");
                break;

            case "202":
                name = ResManager.loadKDString("预付款", "PayBizTypeEnum_1", "fi-cas-common");
                break;
            case "203":
                name = ResManager.loadKDString("退销售回款", "PayBizTypeEnum_2", "fi-cas-common");
                break;
            case "204":
                name = ResManager.loadKDString("退预收款", "PayBizTypeEnum_3", "fi-cas-common");
                break;
            case "205":
                name = ResManager.loadKDString("代付款", "PayBizTypeEnum_4", "fi-cas-common");
                break;
            case "210":
                name = ResManager.loadKDString("个人借款", "PayBizTypeEnum_5", "fi-cas-common");
                break;
            case "211":
                name = ResManager.loadKDString("费用报销", "PayBizTypeEnum_6", "fi-cas-common");
                break;
            case "212":
                name = ResManager.loadKDString("资金上划", "PayBizTypeEnum_7", "fi-cas-common");
                break;
            case "997":
                name = ResManager.loadKDString("工资支付", "PayBizTypeEnum_8", "fi-cas-common");
                break;
            case "999":
                name = ResManager.loadKDString("其他", "PayBizTypeEnum_9", "fi-cas-common");
                break;
            case "214":
                name = ResManager.loadKDString("同名转账", "PayBizTypeEnum_10", "fi-cas-common");
                break;
            case "215":
                name = ResManager.loadKDString("现金存取", "PayBizTypeEnum_11", "fi-cas-common");
                break;
            case "216":
                name = ResManager.loadKDString("资金下拨", "PayBizTypeEnum_12", "fi-cas-common");
                break;
            case "217":
                name = ResManager.loadKDString("跨主体调拨", "PayBizTypeEnum_13", "fi-cas-common");
                break;
            case "218":
                name = ResManager.loadKDString("退代收款", "PayBizTypeEnum_14", "fi-cas-common");
                break;
            case "110":
                name = ResManager.loadKDString("综合付款", "PayBizTypeEnum_15", "fi-cas-common");
                break;
            case "219_S":
                name = ResManager.loadKDString("数币存取", "PayBizTypeEnum_16", "fi-cas-common");
                break;
        }
        return name;
    }
}
