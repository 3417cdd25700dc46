/*
 * Maps each receipt business type to a fixed three-digit code string and back to a localized
 * display name. The instance getName passes its own code to the static getName, so the switch
 * there is the one place the display text lives. A constant added to the list also needs a case
 * there, or its name comes back empty.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 收款业务类型
 */
public enum RecBizTypeEnum {

    /**
     * Codes run 100 to 104, then 106 to 109, with 999 for other; no constant uses 105.
     */
    SALES_RECEIPT("100"),//销售回款
    PRE_RECEIVING("101"),//预收款
    REFUND_PURCHASE_PAYMENT("102"),//退采购付款
    REFUND_PREPAYMENT("103"),//退预付款
    AGENT_RECEIVING("104"),//代收款
    FUND_TRANSDOWN("106"),//资金下拨
    VIRTUAL_RECEIVING("107"),//虚拟收款
    SETTLECENTER_RECEIVING("108"),//结算中心收款
    COMPRE_RECEIVING("109"),//综合收款
    OTHERS("999");//其他

    /**
     * Fixed at construction; the static lookup switches on this code, not on the ordinal.
     */
    private final String value;

    RecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return RecBizTypeEnum.getName(value);
    }

    /**
     * Returns "" for any code not listed, for example "105"; a null value makes the String switch
     * throw NullPointerException.
     */
    public static String getName(String value){
        String name;
        switch (value) {
            case "100":
                name = ResManager.loadKDString("销售回款", "RecBizTypeEnum_0", "fi-cas-common");
                break;
            case "101":
                name = ResManager.loadKDString("预收款", "RecBizTypeEnum_1", "fi-cas-common");
                break;
            case "102":
                name = ResManager.loadKDString("退采购付款", "RecBizTypeEnum_2", "fi-cas-common");
                break;
            case "103":
                name = ResManager.loadKDString("退预付款", "RecBizTypeEnum_3", "fi-cas-common");
                break;
            case "104":
                name = ResManager.loadKDString("代收款", "RecBizTypeEnum_4", "fi-cas-common");
                break;
            case "106":
                name = ResManager.loadKDString("资金下拨", "RecBizTypeEnum_5", "fi-cas-common");
                break;
            case "107":
                name = ResManager.loadKDString("虚拟收款", "RecBizTypeEnum_6", "fi-cas-common");
                break;
            case "108":
                name = ResManager.loadKDString("结算中心收款", "RecBizTypeEnum_7", "fi-cas-common");
                break;
            case "109":
                name = ResManager.loadKDString("综合收款", "RecBizTypeEnum_8", "fi-cas-common");
                break;
            case  "999":
                name = ResManager.loadKDString("其他", "RecBizTypeEnum_9","fi-cas-common");
                break;
            default:
                name = "";
                break;
        }
        return name;
    }
}
