/*
 * Lists bill statuses by single-letter codes "A" to "J", covering save, submit, audit, payment and
 * its processing, returned tickets and bills, voiding, refund and draft processing, and maps a
 * code to a localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum BillStatusEnum {
    /**
     * 暂存
     */
    SAVE("A"),
    /**
     * 已提交
     */
    SUBMIT("B"),
    /**
     * 审核
     */
    AUDIT("C"),
    /**
     * 已付款
     */
    PAY("D"),
    /**
     * 付款处理中
     */
    BEING("E"),
    /**
     * 退票
     */
    RENOTE("F"),
    /**
     * 已退单
     */
    CHARGEBANK("G"),
    /**
     * 已作废
     */
    DEAD("H"),
    /**
     * 退款
     */
    REFUND("I"),
    /**
     * 票据处理中
     */
    DRAFTING("J");
    /**
     * getName keys on this letter, so changing it leaves the name lookup empty for that constant.
     */
    private String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    //废弃
    @SdkDeprecated
    public String getValue() {
        return value;
    }

    public String getName() {
        return getName(this.value);
    }

    /**
     * Keys mostly follow the letters, but "H" uses BillStatusEnum_8 and "I" uses BillStatusEnum_7.
     * The label for "C" reads audited while the constant is AUDIT. Unknown codes return "" and
     * null throws NullPointerException.
     */
    public static String getName(String value) {
        String name;
        switch (value) {
            case "A":
                name = ResManager.loadKDString("暂存", "BillStatusEnum_0", "fi-cas-common");
                break;
            case "B":
                name = ResManager.loadKDString("已提交", "BillStatusEnum_1", "fi-cas-common");
                break;
            case "C":
                name = ResManager.loadKDString("已审核", "BillStatusEnum_2", "fi-cas-common");
                break;
            case "D":
                name = ResManager.loadKDString("已付款", "BillStatusEnum_3", "fi-cas-common");
                break;
            case "E":
                name = ResManager.loadKDString("付款处理中", "BillStatusEnum_4", "fi-cas-common");
                break;
            case "F":
                name = ResManager.loadKDString("退票", "BillStatusEnum_5", "fi-cas-common");
                break;
            case "G":
                name = ResManager.loadKDString("已退单", "BillStatusEnum_6", "fi-cas-common");
                break;
            case "H":
                name = ResManager.loadKDString("已作废", "BillStatusEnum_8", "fi-cas-common");
                break;
            case "I":
                name = ResManager.loadKDString("退款", "BillStatusEnum_7", "fi-cas-common");
                break;
            case "J":
                name = ResManager.loadKDString("票据处理中", "BillStatusEnum_9", "fi-cas-common");
                break;
            default:
                name = "";
        }
        return name;
    }
}
