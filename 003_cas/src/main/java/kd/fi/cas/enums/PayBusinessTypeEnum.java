/*
 * Gives codes for cash and digital-currency payment operations, lowercase words such as "cashout"
 * or "walletup", each with a localized label from the static getName.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum PayBusinessTypeEnum {

    /**
     * 现金取款
     */
    CASHOUT("cashout"),
    /**
     * 现金存款
     */
    CASHIN("cashin"),
    /**
     * 数币充值
     */
    WALLETUP("walletup"),
    /**
     * 数币存现
     */
    WALLETESSAY("walletessay"),
    /**
     * 数币转账
     */
    WALLETTRANSFER("wallettransfer");

    private String value;

    private PayBusinessTypeEnum(String value) {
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
     * The match is exact and case-sensitive, so "CashOut" or any unlisted code yields "", and null
     * throws NullPointerException. The labels are cash withdrawal, cash deposit, digital top-up,
     * digital cash deposit and digital transfer.
     */
    public static String getName(String value) {
        String name = "";

        switch (value) {
            case "cashout":
                name = ResManager.loadKDString("现金取款", "PayBusinessTypeEnum_0", "fi-cas-common");
                break;
            case "cashin":
                name = ResManager.loadKDString("现金存款", "PayBusinessTypeEnum_1", "fi-cas-common");
                break;
            case "walletup":
                name = ResManager.loadKDString("数币充值", "PayBusinessTypeEnum_2", "fi-cas-common");
                break;
            case "walletessay":
                name = ResManager.loadKDString("数币存现", "PayBusinessTypeEnum_3", "fi-cas-common");
                break;
            case "wallettransfer":
                name = ResManager.loadKDString("数币转账", "PayBusinessTypeEnum_4", "fi-cas-common");
                break;


        }
        return name;
    }
}
